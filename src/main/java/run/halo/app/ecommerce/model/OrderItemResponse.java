package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * An order item as its customer sees it.
 */
@Builder
public record OrderItemResponse(
    Long productVariantId,
    Long productId,
    Integer quantity,
    Integer refundedQuantity,
    Integer fulfilledQuantity,
    BigDecimal unitPrice,
    String itemTitle,
    String itemImageUrl,
    OrderItem.ProductVariantSnapshot productVariantSnapshot
) {
}
