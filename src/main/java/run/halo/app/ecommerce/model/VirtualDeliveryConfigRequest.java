/*
 * Carries a variant id, a delivery type, an enabled flag and config data; Lombok generates the
 * accessors, equals and hashCode.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

@Data
public class VirtualDeliveryConfigRequest {
    private Long productVariantId;
    private VirtualDeliveryConfig.DeliveryType deliveryType;
    private Boolean isEnabled;
    private VirtualDeliveryConfigData config;
}
