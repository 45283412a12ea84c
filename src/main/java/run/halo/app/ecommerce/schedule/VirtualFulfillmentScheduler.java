/*
 * Runs virtual fulfillment off a queue, along two paths that meet in the FulfillmentQueue. On
 * startup afterPropertiesSet subscribes once to the queue's processor stream, so each fulfillment
 * id is handled by VirtualFulfillmentProcessor. A scheduled scan finds fulfillments the service
 * reports as retryable and enqueues them again, feeding the same stream. The subscription is kept
 * in queueSubscription and disposed in destroy when the bean shuts down.
 */
package run.halo.app.ecommerce.schedule;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;

import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.fulfillment.VirtualFulfillmentProcessor;
import run.halo.app.ecommerce.service.FulfillmentService;

/**
 * Consumes the fulfillment queue and periodically re-enqueues failed fulfillments.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class VirtualFulfillmentScheduler implements InitializingBean, DisposableBean {

    /**
     * Passed as the retry limit to findRetryableFulfillments, so the service decides which ids
     * still qualify.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private final FulfillmentQueue fulfillmentQueue;
    private final VirtualFulfillmentProcessor processor;
    private final FulfillmentService fulfillmentService;

    private Disposable queueSubscription;

    /**
     * fixedDelay counts from when the method returns, and it returns right after subscribing, so a
     * new scan can start while an earlier one is still emitting.
     */
    @Scheduled(fixedDelay = 30000)
    void retryFailedFulfillments() {
        fulfillmentService.findRetryableFulfillments(MAX_RETRY_COUNT)
            .doOnNext(fulfillmentId -> {
                log.info("Re-enqueuing failed fulfillment {} for retry", fulfillmentId);
                // Enqueued as each id arrives, so ids before a failure or timeout are already
                // queued when the stream ends.
                fulfillmentQueue.enqueue(fulfillmentId);
            })
            .timeout(Duration.ofSeconds(10))
            .subscribe(
                ignored -> {
                    // no-op
                },
                error -> log.error("Error scanning retryable fulfillments", error)
            );
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // onErrorComplete is applied per fulfillment inside flatMap, so one failed id is logged
        // and dropped while the outer queue subscription keeps running for later ids.
        this.queueSubscription = fulfillmentQueue.createProcessor()
            .flatMap(fulfillmentId -> processor.processFulfillment(fulfillmentId)
                .doOnError(e -> log.error(
                    "Unexpected error processing fulfillment {}",
                    fulfillmentId, e)
                )
                .onErrorComplete())
            .subscribe();
        log.info("Fulfillment queue consumer started");
    }

    @Override
    public void destroy() throws Exception {
        // The null check covers shutdown before afterPropertiesSet ran, and isDisposed prevents a
        // second dispose and a second stop log.
        if (this.queueSubscription != null && !this.queueSubscription.isDisposed()) {
            this.queueSubscription.dispose();
            log.info("Fulfillment queue consumer stopped");
        }
    }
}
