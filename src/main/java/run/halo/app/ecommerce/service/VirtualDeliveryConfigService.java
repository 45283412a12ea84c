package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigRequest;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigResponse;

/**
 * VirtualDeliveryConfig service interface.
 */
public interface VirtualDeliveryConfigService {
    
    /**
     * Create a virtual delivery config.
     *
     * @param request the request
     * @return the created config
     */
    Mono<VirtualDeliveryConfigResponse> create(VirtualDeliveryConfigRequest request);
    
    /**
     * Update a virtual delivery config.
     *
     * @param id the config ID
     * @param request the request
     * @return the updated config
     */
    Mono<VirtualDeliveryConfigResponse> update(Long id, VirtualDeliveryConfigRequest request);
    
    /**
     * Delete a virtual delivery config.
     *
     * @param id the config ID
     * @return the result
     */
    Mono<Void> delete(Long id);
    
    /**
     * Get a virtual delivery config by ID.
     *
     * @param id the config ID
     * @return the config
     */
    Mono<VirtualDeliveryConfigResponse> getById(Long id);
    
    /**
     * List virtual delivery configs by product variant ID.
     *
     * @param productVariantId the product variant ID
     * @return flux of configs
     */
    Flux<VirtualDeliveryConfigResponse> listByProductVariantId(Long productVariantId);
    
    /**
     * Get a virtual delivery config by product variant ID and delivery type.
     *
     * @param productVariantId the product variant ID
     * @param deliveryType the delivery type
     * @return the config
     */
    Mono<VirtualDeliveryConfigResponse> getByProductVariantIdAndDeliveryType(
        Long productVariantId, 
        VirtualDeliveryConfig.DeliveryType deliveryType
    );

    /**
     * List all virtual delivery configs.
     *
     * @return flux of all configs
     */
    Flux<VirtualDeliveryConfigResponse> listAll();
}
