/*
 * Carries the Stripe Checkout page URL that the buyer is redirected to.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateStripePayload(
    String checkoutUrl
) {
}
