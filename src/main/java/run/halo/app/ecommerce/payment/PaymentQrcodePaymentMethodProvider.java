/*
 * Manual QR code provider: the admin uploads one QR code image as a setting, and starting a
 * payment returns that image to the customer. Nothing is asked of a gateway. The schema key, the
 * validation and the initiation all use the single imageUrl setting, so they must match.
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
 * Payment QR code: the customer scans the merchant's QR code image and tells the shop when he has paid.
 */
@Component
@RequiredArgsConstructor
class PaymentQrcodePaymentMethodProvider extends AbstractManualPaymentProvider {

    /**
     * Checks the record built from the settings; it is injected through the Lombok constructor.
     */
    private final Validator validator;

    @Override
    public PaymentProvider getProvider() {
        // Must differ from every other provider bean's value.
        return PaymentProvider.PAYMENT_QRCODE;
    }

    @Override
    public String getDisplayName() {
        return "收款码";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/payment-qrcode.svg";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // The field is an attachment picker, and its name must equal the imageUrl key that
        // PaymentInitiatePaymentQrcodePayload.from reads.
        return List.of(
            Map.of("$formkit", "attachment", "name", "imageUrl", "label", "收款码图片", "validation", "required")
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // A missing imageUrl becomes a null field, which reaches the validator instead of
        // throwing.
        return validator.validateObject(PaymentInitiatePaymentQrcodePayload.from(config.getSettings()));
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // The settings are read at call time, so a replaced image applies to later payments.
        var qrcode = PaymentInitiatePaymentQrcodePayload.from(context.method().getConfig().getSettings());
        // Always succeeds, marks the hand-over as QRCODE_URL and puts the image under
        // paymentQrcode.
        return Mono.just(PaymentInitiatePayload.builder()
            .success(true)
            .responseType(PaymentResponseType.QRCODE_URL)
            .payload(PaymentInitiateGatewayPayload.builder().paymentQrcode(qrcode).build())
            .build());
    }
}
