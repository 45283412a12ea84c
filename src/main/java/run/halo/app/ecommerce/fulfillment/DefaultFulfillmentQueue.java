/*
 * Keeps one in-memory multicast sink: enqueue pushes fulfillment IDs into it, and createProcessor
 * returns the same hot flux to every caller.
 */
package run.halo.app.ecommerce.fulfillment;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Slf4j
@Component
class DefaultFulfillmentQueue implements FulfillmentQueue {

    private final Sinks.Many<Long> sink = Sinks.many().multicast().onBackpressureBuffer();

    @Override
    public synchronized void enqueue(Long fulfillmentId) {
        Sinks.EmitResult result = sink.tryEmitNext(fulfillmentId);
        if (result.isFailure()) {
            // Log failure but try not to break the caller
            log.warn("Failed to emit fulfillment ID {} to sink: {}", fulfillmentId, result);
        } else {
            log.debug("Enqueued fulfillment {} for processing", fulfillmentId);
        }
    }

    @Override
    public Flux<Long> createProcessor() {
        return sink.asFlux();
    }
}
