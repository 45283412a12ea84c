package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;

/**
 * DigitalResource service interface.
 */
public interface DigitalResourceService {
    
    /**
     * Create a digital resource.
     *
     * @param request the request
     * @return the created resource
     */
    Mono<DigitalResourceResponse> create(DigitalResourceRequest request);
    
    /**
     * Update a digital resource.
     *
     * @param id the resource ID
     * @param request the request
     * @return the updated resource
     */
    Mono<DigitalResourceResponse> update(Long id, DigitalResourceRequest request);
    
    /**
     * Delete a digital resource.
     *
     * @param id the resource ID
     * @return the result
     */
    Mono<Void> delete(Long id);
    
    /**
     * Get a digital resource by ID.
     *
     * @param id the resource ID
     * @return the resource
     */
    Mono<DigitalResourceResponse> getById(Long id);
    
    /**
     * List digital resources by product variant ID.
     *
     * @param productVariantId the product variant ID
     * @return flux of resources
     */
    Flux<DigitalResourceResponse> listByProductVariantId(Long productVariantId);

    /**
     * List all digital resources.
     *
     * @return flux of all resources
     */
    Flux<DigitalResourceResponse> listAll();
}
