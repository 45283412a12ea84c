package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.model.FulfillmentMethodResponse;

/**
 * Fulfillment method service interface.
 */
public interface FulfillmentMethodService {

    /**
     * Create a fulfillment method.
     *
     * @param request the request
     * @return the created method
     */
    Mono<FulfillmentMethodResponse> create(FulfillmentMethodRequest request);

    /**
     * Update a fulfillment method.
     *
     * @param id the method ID
     * @param request the request
     * @return the updated method
     */
    Mono<FulfillmentMethodResponse> update(Long id, FulfillmentMethodRequest request);

    /**
     * Delete a fulfillment method.
     *
     * @param id the method ID
     * @return empty when complete
     */
    Mono<Void> delete(Long id);

    /**
     * Get a fulfillment method by ID.
     *
     * @param id the method ID
     * @return the method
     */
    Mono<FulfillmentMethodResponse> getById(Long id);

    /**
     * List all fulfillment methods.
     *
     * @return flux of all methods
     */
    Flux<FulfillmentMethodResponse> listAll();
}
