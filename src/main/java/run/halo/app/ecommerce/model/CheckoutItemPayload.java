package run.halo.app.ecommerce.model;

/**
 * An item asked for at checkout: a variant and quantity (buy now) or a cart item (cart).
 *
 * @param productVariantId the variant, for buy now
 * @param quantity the quantity, for buy now
 * @param selectedShippingRateId the shipping rate the customer prefers, optional
 * @param cartItemId the cart item, for a cart checkout
 */
public record CheckoutItemPayload(Long productVariantId, Integer quantity,
                                  Long selectedShippingRateId, Long cartItemId) {
}
