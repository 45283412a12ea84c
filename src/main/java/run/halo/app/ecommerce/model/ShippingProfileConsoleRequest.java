package run.halo.app.ecommerce.model;

import java.util.List;

/**
 * A shipping profile as the admin writes it.
 *
 * @param name the unique name
 * @param description the description
 * @param shippingZones the zones; those without id are new
 * @param productVariantIds the variants shipped under this profile
 */
public record ShippingProfileConsoleRequest(
    String name,
    String description,
    List<ShippingZonePayload> shippingZones,
    List<Long> productVariantIds
) {
}
