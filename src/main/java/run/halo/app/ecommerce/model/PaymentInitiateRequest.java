/*
 * Asks to start paying with a chosen method, giving the return URL and the preferred response
 * form.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.payment.PaymentResponseType;

@Builder
public record PaymentInitiateRequest(
    Long paymentMethodId,
    String returnUrl,
    PaymentResponseType preferredResponseType
) {
}
