package run.halo.app.ecommerce.payment;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * What a provider needs to ask the gateway about a payment; it updates the session in place.
 */
@Builder
public record PaymentQueryContext(PaymentSession session,
                                  PaymentMethod method,
                                  Order order) {
}
