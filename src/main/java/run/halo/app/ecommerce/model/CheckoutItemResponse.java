/*
 * One checkout line with its product, variant, quantity, chosen shipping rate and price.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

@Builder
public record CheckoutItemResponse(
    ProductResponse product,
    ProductVariantResponse productVariant,
    Integer quantity,
    Long selectedShippingRateId,
    BigDecimal price
) {
}
