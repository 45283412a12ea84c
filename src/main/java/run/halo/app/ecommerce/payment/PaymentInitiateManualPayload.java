package run.halo.app.ecommerce.payment;

/**
 * Payload of the former single manual payment, replaced by bank transfer and payment QR code.
 */
public record PaymentInitiateManualPayload() {
}
