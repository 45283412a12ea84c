/*
 * Result of starting a payment: the session code, the provider and scene used, and the provider's
 * payload for the client.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentInitiatePayload;

@Builder
public record PaymentInitiateResponse(
    String sessionCode,
    PaymentProvider paymentProvider,
    PaymentScene paymentScene,
    PaymentInitiatePayload payload
) {
}
