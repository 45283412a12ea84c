package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

/**
 * Repository for VirtualDeliveryConfig operations.
 */
@Repository
public interface VirtualDeliveryConfigRepository
    extends R2dbcRepository<VirtualDeliveryConfig, Long> {

    /**
     * Finds all delivery configs for a product variant.
     *
     * @param productVariantId the product variant ID
     * @return flux of delivery configs
     */
    Flux<VirtualDeliveryConfig> findByProductVariantId(Long productVariantId);

    /**
     * Finds the delivery config for a specific variant and delivery type.
     *
     * @param productVariantId the product variant ID
     * @param deliveryType     the delivery type
     * @return mono of delivery config, empty if not found
     */
    Mono<VirtualDeliveryConfig> findByProductVariantIdAndDeliveryType(
        Long productVariantId,
        VirtualDeliveryConfig.DeliveryType deliveryType
    );
}
