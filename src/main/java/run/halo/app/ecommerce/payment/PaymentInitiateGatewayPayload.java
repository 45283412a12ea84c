/*
 * Holds one slot per gateway for the data a provider returns when starting a payment. The Stripe
 * provider fills only stripe and leaves the rest null.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateGatewayPayload(
    PaymentInitiateStripePayload stripe,
    PaymentInitiateWechatPayPayload wechatPay,
    PaymentInitiateAlipayPayload alipay,
    PaymentInitiateEasyPayPayload easyPay,
    @Deprecated PaymentInitiateManualPayload manual,
    PaymentInitiateBankTransferPayload bankTransfer,
    PaymentInitiatePaymentQrcodePayload paymentQrcode
) {
}
