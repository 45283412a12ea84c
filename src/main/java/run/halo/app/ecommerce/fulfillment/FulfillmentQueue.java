package run.halo.app.ecommerce.fulfillment;

import reactor.core.publisher.Flux;

/**
 * Queue for fulfillment tasks.
 * This allows enqueueing fulfillment IDs to be processed asynchronously.
 *
 */
public interface FulfillmentQueue {

    /**
     * Enqueue a fulfillment ID for processing.
     *
     * @param fulfillmentId The ID of the fulfillment
     */
    void enqueue(Long fulfillmentId);

    /**
     * Create a hot flux to process enqueued items.
     *
     * @return Flux of fulfillment IDs
     */
    Flux<Long> createProcessor();
}
