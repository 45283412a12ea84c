/*
 * Converts a virtual delivery config row into a response with the typed settings unwrapped.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

public record VirtualDeliveryConfigResponse(
    Long id,
    Long productVariantId,
    VirtualDeliveryConfig.DeliveryType deliveryType,
    Boolean isEnabled,
    VirtualDeliveryConfigData config,
    Instant createdAt,
    Instant updatedAt
) {

    public static VirtualDeliveryConfigResponse fromEntity(VirtualDeliveryConfig entity) {
        // A row with no config gives a null config here instead of failing on getData().
        var config = entity.getConfig() == null ? null : entity.getConfig().getData();
        // The arguments are positional, so they must follow the order of the record components.
        return new VirtualDeliveryConfigResponse(entity.getId(), entity.getProductVariantId(),
            entity.getDeliveryType(), entity.getIsEnabled(), config, entity.getCreatedAt(),
            entity.getUpdatedAt());
    }
}
