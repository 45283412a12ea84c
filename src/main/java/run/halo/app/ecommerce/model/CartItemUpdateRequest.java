/*
 * Body for changing a cart item's quantity; validation requires a value of at least one.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public record CartItemUpdateRequest(@NotNull @Min(1) Integer quantity) {
}
