package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;

/**
 * Read access to the digital resources a customer holds. Every lookup takes the customer ID
 * together with the resource key, whether that key is the numeric ID or the public ID.
 */
public interface CustomerDigitalResourceService {

    /**
     * List all digital resources of a customer.
     *
     * @param customerId customer ID
     * @return flux of customer digital resources
     */
    Flux<CustomerDigitalResource> listMyResources(Long customerId);

    /**
     * Get a customer digital resource by resource ID.
     *
     * @param id resource ID
     * @param customerId customer ID
     * @return customer digital resource
     */
    Mono<CustomerDigitalResource> getMyResource(Long id, Long customerId);

    /**
     * Get a customer digital resource by publicId.
     *
     * @param publicId resource public ID
     * @param customerId customer ID
     * @return customer digital resource
     */
    Mono<CustomerDigitalResource> getMyResourceByPublicId(String publicId, Long customerId);

    /**
     * Verify if a customer has purchased a digital resource.
     *
     * @param publicId digital resource public ID
     * @param customerId customer ID
     * @return customer digital resource
     */
    Mono<CustomerDigitalResource> verifyPurchase(
        String publicId, 
        Long customerId
    );
}
