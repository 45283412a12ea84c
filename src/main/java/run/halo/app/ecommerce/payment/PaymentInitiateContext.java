/*
 * Immutable bundle of what a payment provider receives when starting a payment: the order and its
 * items, the payment session and method, the amount, a description, callback URLs and the
 * preferred response type, assembled through the Lombok builder. Only returnUrl is marked
 * nullable, and the Stripe provider passes it straight to Checkout as the success URL.
 */
package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

@Builder
public record PaymentInitiateContext(Order order,
                                     List<OrderItem> orderItems,
                                     PaymentSession session,
                                     PaymentMethod method,
                                     BigDecimal amount,
                                     String description,
                                     @Nullable String returnUrl,
                                     String notifyUrl,
                                     URL externalUrl,
                                     PaymentResponseType preferredResponseType) {
}
