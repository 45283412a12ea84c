/*
 * Result of initiatePayment: a success flag, error text, the hand-over type and the
 * provider-specific payload.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiatePayload(
    boolean success,
    String errorMessage,
    PaymentResponseType responseType,
    PaymentInitiateGatewayPayload payload
) {
}
