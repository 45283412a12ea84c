/*
 * Converts Order and OrderItem entities into response objects through static methods that keep no
 * state. The user view leaves out the order ID, the customer ID and the item IDs. The admin view
 * includes them and also carries an optional customer response. The item converter for the user
 * view is package-private, so FulfillmentViewMapper reuses it for its item entries.
 */
package run.halo.app.ecommerce.service.mapper;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.AdminOrderItemResponse;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.OrderItemResponse;
import run.halo.app.ecommerce.model.OrderResponse;

public final class OrderViewMapper {

    /**
     * The private constructor stops instances from being created, so the class is used only
     * through its static methods.
     */
    private OrderViewMapper() {
    }

    public static OrderResponse toUserOrderResponse(
        Order order,
        Collection<OrderItem> orderItems
    ) {
        // Item responses keep the iteration order of the orderItems collection passed in.
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toUserOrderItemResponse)
            .toList();

        return OrderResponse.builder()
            .orderCode(order.getOrderCode())
            .totalAmount(order.getTotalAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .paidAt(order.getPaidAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .build();
    }

    /**
     * customerResponse is marked nullable and is placed in the response unchanged, so the customer
     * field is null when the caller has no customer.
     */
    public static AdminOrderResponse toAdminOrderResponse(
        Order order,
        Collection<OrderItem> orderItems,
        @Nullable CustomerResponse customerResponse
    ) {
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toAdminOrderItemResponse)
            .toList();

        return AdminOrderResponse.builder()
            .id(order.getId())
            .orderCode(order.getOrderCode())
            .customerId(order.getCustomerId())
            .totalAmount(order.getTotalAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .customer(customerResponse)
            .paidAt(order.getPaidAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .build();
    }

    /**
     * Package-private so that FulfillmentViewMapper can build the same user-facing item shape. The
     * item's own ID is left out.
     */
    static OrderItemResponse toUserOrderItemResponse(OrderItem item) {
        return OrderItemResponse.builder()
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .unitPrice(item.getUnitPrice())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }

    /**
     * Copies the same fields as the user item view, adding the item ID that admin screens need.
     */
    private static AdminOrderItemResponse toAdminOrderItemResponse(OrderItem item) {
        return AdminOrderItemResponse.builder()
            .id(item.getId())
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .unitPrice(item.getUnitPrice())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }
}
