package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * An order item as the admin sees it.
 */
@Builder
public record AdminOrderItemResponse(
    Long id,
    Long productVariantId,
    Long productId,
    Integer quantity,
    Integer fulfilledQuantity,
    Integer refundedQuantity,
    BigDecimal unitPrice,
    String itemTitle,
    String itemImageUrl,
    OrderItem.ProductVariantSnapshot productVariantSnapshot
) {
}
