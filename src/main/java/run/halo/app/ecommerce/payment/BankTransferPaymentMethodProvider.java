/*
 * Manual bank transfer provider: the admin stores the bank name, account name and account number
 * as settings, and starting a payment just hands those to the customer without calling any
 * gateway. The form schema, the validation and the initiation all use the same three settings
 * keys, so they must stay in step.
 */
package run.halo.app.ecommerce.payment;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * Bank transfer: the customer is shown the account to pay into and tells the shop when he has paid.
 */
@Component
@RequiredArgsConstructor
class BankTransferPaymentMethodProvider extends AbstractManualPaymentProvider {

    /**
     * Checks the record built from the settings; it is injected through the Lombok constructor.
     */
    private final Validator validator;

    @Override
    public PaymentProvider getProvider() {
        // Must be unique among the provider beans, one per PaymentProvider.
        return PaymentProvider.BANK_TRANSFER;
    }

    @Override
    public String getDisplayName() {
        return "银行转账";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/bank-transfer.svg";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Each field name here is a key that PaymentInitiateBankTransferPayload.from reads back,
        // so renaming one breaks both validation and payment. The "required" rule is checked by
        // the console form.
        return List.of(
            Map.of("$formkit", "text", "name", "bankName", "label", "开户银行", "validation", "required"),
            Map.of("$formkit", "text", "name", "accountName", "label", "户名", "validation", "required"),
            Map.of("$formkit", "text", "name", "accountNumber", "label", "账号", "validation", "required")
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // Missing keys become null fields rather than exceptions, so incomplete settings show up
        // as validation errors.
        return validator.validateObject(PaymentInitiateBankTransferPayload.from(config.getSettings()));
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // The settings are read again on every call, so edited account details apply to the next
        // payment.
        var account = PaymentInitiateBankTransferPayload.from(context.method().getConfig().getSettings());
        // Always reports success, with the account put under bankTransfer in the gateway payload.
        return Mono.just(PaymentInitiatePayload.builder()
            .success(true)
            .payload(PaymentInitiateGatewayPayload.builder().bankTransfer(account).build())
            .build());
    }
}
