/*
 * Body for adding to the cart; validation rejects a missing variant or a quantity below one.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public record CartItemCreateRequest(
    @NotNull Long productVariantId,
    @NotNull @Min(1) Integer quantity
) {
}
