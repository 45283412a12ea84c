/*
 * Maps a row of the virtual_delivery_configs table that ties a product variant to a delivery type,
 * an enabled flag and a config column. The fulfillment processor passes that column's data to the
 * delivery handler that supports the type.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;

/**
 * Virtual delivery configuration entity.
 * Stores delivery method configuration for cards and resources.
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("virtual_delivery_configs")
public class VirtualDeliveryConfig {

    @Id
    private Long id;

    private Long productVariantId;

    private DeliveryType deliveryType;

    /**
     * Only Boolean.TRUE counts as enabled when a variant's config is looked up; null is treated
     * the same as false.
     */
    private Boolean isEnabled;

    private VirtualDeliveryConfigColumn config;

    private Instant createdAt;

    private Instant updatedAt;

    public enum DeliveryType {
        CDK,
        RESOURCE
    }
}
