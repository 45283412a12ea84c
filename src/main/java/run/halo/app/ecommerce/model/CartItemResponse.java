/*
 * Maps a cart item to its API form, optionally embedding the product and variant when the caller
 * has them loaded; the one-argument form leaves both null.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

@Builder
public record CartItemResponse(
    Long id,
    Long productVariantId,
    Integer quantity,
    @Nullable ProductResponse product,
    @Nullable ProductVariantResponse productVariant
) {

    /**
     * Used when the product and variant are not loaded; both embedded fields come out null.
     */
    public static CartItemResponse toResponse(CartItem cartItem) {
        return toResponse(cartItem, null, null);
    }

    public static CartItemResponse toResponse(CartItem cartItem, @Nullable Product product,
        @Nullable ProductVariant variant) {
        // A null product or variant stays null instead of being mapped, so either may be supplied
        // without the other.
        return CartItemResponse.builder()
            .id(cartItem.getId())
            .productVariantId(cartItem.getProductVariantId())
            .quantity(cartItem.getQuantity())
            .product(product == null ? null : ProductResponse.mapProduct(product))
            .productVariant(variant == null ? null : ProductVariantResponse.toResponse(variant))
            .build();
    }
}
