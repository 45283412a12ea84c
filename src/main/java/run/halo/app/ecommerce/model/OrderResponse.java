package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * An order as its customer sees it.
 */
@Builder
public record OrderResponse(
    String orderCode,
    BigDecimal totalAmount,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    String customerNotes,
    Order.OrderShippingAddress shippingAddress,
    List<OrderItemResponse> items,
    Instant paidAt,
    Instant createdAt,
    Instant updatedAt
) {
}
