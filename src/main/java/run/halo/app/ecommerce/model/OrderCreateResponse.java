package run.halo.app.ecommerce.model;

import lombok.Builder;

/**
 * What order creation hands back.
 *
 * @param order the new order
 */
@Builder
public record OrderCreateResponse(OrderResponse order) {
}
