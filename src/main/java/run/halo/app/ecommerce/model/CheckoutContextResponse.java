/*
 * What the client sees of a checkout in progress: its items with prices, whether shipping is
 * needed, the address choice and the computed amounts.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

@Builder
public record CheckoutContextResponse(
    String id,
    List<CheckoutItemResponse> items,
    Boolean isShippingRequired,
    CheckoutSource source,
    Long selectedAddressId,
    UserAddressUpsertRequest userAddress,
    CalculateResult calculateResult
) {
}
