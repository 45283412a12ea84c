/*
 * Flattens a payment session into a console-facing record. Every session field is carried through
 * unchanged, including the raw gateway payload, notify payload and trade number. The method's
 * public view, built together with its provider, is nested inside.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

@Builder
public record PaymentSessionConsoleResponse(
    Long id,
    String sessionCode,
    Long orderId,
    Long paymentMethodId,
    BigDecimal amount,
    PaymentSession.PaymentSessionStatus status,
    String gatewayPayload,
    String gatewayNotifyPayload,
    String gatewayTradeNo,
    Instant expireAt,
    Instant paidAt,
    Instant createdAt,
    Instant updatedAt,
    PaymentMethodPublicResponse paymentMethod
) {

    /**
     * session, paymentMethod and provider must all be non-null. The nested factory reads the
     * method's fields and always calls the provider's getters, so a missing argument throws a
     * NullPointerException.
     */
    public static PaymentSessionConsoleResponse from(PaymentSession session, PaymentMethod paymentMethod,
        PaymentMethodProvider provider) {
        // The nested method view applies the provider icon fallback, so its icon can differ from
        // the icon stored on the method.
        return PaymentSessionConsoleResponse.builder()
            .id(session.getId())
            .sessionCode(session.getSessionCode())
            .orderId(session.getOrderId())
            .paymentMethodId(session.getPaymentMethodId())
            .amount(session.getAmount())
            .status(session.getStatus())
            .gatewayPayload(session.getGatewayPayload())
            .gatewayNotifyPayload(session.getGatewayNotifyPayload())
            .gatewayTradeNo(session.getGatewayTradeNo())
            .expireAt(session.getExpireAt())
            .paidAt(session.getPaidAt())
            .createdAt(session.getCreatedAt())
            .updatedAt(session.getUpdatedAt())
            .paymentMethod(PaymentMethodPublicResponse.from(paymentMethod, provider))
            .build();
    }
}
