/*
 * Admin view of a shipping profile: its zones with their rates, the variant ids shipped under it,
 * and whether it is the default.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

@Builder
public record ShippingProfileConsoleResponse(
    Long id,
    String name,
    String description,
    Boolean isDefault,
    Instant createdAt,
    Instant updatedAt,
    List<ShippingZonePayload> shippingZones,
    List<Long> productVariantIds
) {
}
