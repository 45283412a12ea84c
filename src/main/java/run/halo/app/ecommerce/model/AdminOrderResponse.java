package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * An order as the admin sees it: with its ids and its customer.
 */
@Builder
public record AdminOrderResponse(
    Long id,
    String orderCode,
    Long customerId,
    BigDecimal totalAmount,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    String customerNotes,
    Order.OrderShippingAddress shippingAddress,
    List<AdminOrderItemResponse> items,
    CustomerResponse customer,
    Instant paidAt,
    Instant createdAt,
    Instant updatedAt
) {
}
