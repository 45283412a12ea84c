/*
 * Automates delivery of a fulfillment: processFulfillment loads it, accepts only PENDING or FAILED
 * ones, saves it as PROCESSING and records the attempt. executeFulfillment then resolves each
 * fulfillment item to its order item, the variant's enabled delivery config and a handler that
 * supports that type. If every delivery succeeds, the fulfillment is saved as COMPLETED; any error
 * routes to markFailed, which counts the failure and may set a next retry time. Each status change
 * is saved before its history row is written with the SYSTEM operator, and all timestamps come
 * from the shared clock.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;

/**
 * Processes virtual fulfillments (auto-delivery).
 * Executes delivery logic asynchronously based on product configuration.
 * Supports retry mechanism with increasing delays for failed deliveries.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VirtualFulfillmentProcessor {

    /**
     * The failure count after incrementing must stay below this for a next retry time to be set,
     * so the third failure ends retrying.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Indexed by the failure count before the current failure, capped at the last entry: the first
     * failure waits 5 minutes and the second waits 15.
     */
    private static final Duration[] RETRY_DELAYS = {
        Duration.ofMinutes(5),
        Duration.ofMinutes(15),
        Duration.ofMinutes(60)
    };

    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentItemRepository fulfillmentItemRepository;
    private final OrderItemRepository orderItemRepository;
    private final VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;
    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;

    /**
     * All VirtualDeliveryHandler beans Spring injects; findHandler picks the first one in list
     * order that supports a delivery type.
     */
    private final List<VirtualDeliveryHandler> deliveryHandlers;

    /**
     * Not final, so Lombok's generated constructor leaves it out, and it starts as the UTC system
     * clock.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Process a virtual fulfillment.
     *
     * @param fulfillmentId The ID of the fulfillment to process
     * @return Mono<Void> completion signal
     */
    public Mono<Void> processFulfillment(Long fulfillmentId) {
        // An unknown ID, or a status other than PENDING or FAILED, yields an empty Mono, so the
        // call completes without changes.
        return fulfillmentRepository.findById(fulfillmentId)
            .filter(VirtualFulfillmentProcessor::isProcessable)
            .flatMap(fulfillment -> {
                // Captured before the status is overwritten so the history entry records the real
                // previous status.
                Fulfillment.FulfillmentStatus oldStatus = fulfillment.getStatus();
                fulfillment.setStatus(Fulfillment.FulfillmentStatus.PROCESSING);
                fulfillment.setProcessedAt(clock.instant());
                fulfillment.setUpdatedAt(clock.instant());
                fulfillment.setFailureMessage(null);

                // delayUntil waits for the AUTO_ATTEMPT history write before delivery starts,
                // while still passing on the saved fulfillment.
                return fulfillmentRepository.save(fulfillment)
                    .delayUntil(saved -> logHistory(saved, "AUTO_ATTEMPT",
                        oldStatus.name(), FulfillmentStatus.PROCESSING.name(),
                        "Starting auto-fulfillment", "SYSTEM"));
            })
            .flatMap(this::executeFulfillment)
            .then();
    }

    private Mono<Fulfillment> executeFulfillment(Fulfillment fulfillment) {
        // flatMap subscribes to each item's chain eagerly, so deliveries for several items can run
        // concurrently. An order item that is not found yields nothing for that item. Any error
        // fails the whole fulfillment, even if other items were already delivered.
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
            .flatMap(item -> orderItemRepository.findById(item.getOrderItemId())
                .flatMap(orderItem -> virtualDeliveryConfigRepository
                    .findByProductVariantId(orderItem.getProductVariantId())
                    .filter(config -> Boolean.TRUE.equals(config.getIsEnabled()))
                    .switchIfEmpty(Mono.error(
                        () -> new IllegalStateException(
                            "No enabled delivery config found for product variant "
                                + orderItem.getProductVariantId()
                        )
                    ))
                    .flatMap(config -> {
                        // Parse config data
                        var configData = parseConfigData(config);
                        // A null config column throws inside this lambda, and flatMap turns that
                        // into an error signal, just like this null-data case.
                        if (configData == null) {
                            return Mono.error(new IllegalStateException(
                                "Failed to parse delivery config for variant "
                                    + orderItem.getProductVariantId()
                            ));
                        }

                        VirtualDeliveryHandler handler =
                            findHandler(config.getDeliveryType());
                        if (handler == null) {
                            return Mono.error(new IllegalStateException(
                                "No handler found for delivery type: "
                                    + config.getDeliveryType()
                            ));
                        }

                        // Only completion or error of the delivery matters, because the following
                        // then discards its value.
                        return handler.deliver(orderItem, configData);
                    })
                    .then()
                )
            )
            .then(Mono.defer(() -> markCompleted(fulfillment)))
            .onErrorResume(e -> markFailed(fulfillment, e));
    }

    /**
     * Called through Mono.defer after all deliveries finish, so these setters run only then rather
     * than when the chain is assembled. A failed save here still reaches markFailed through the
     * outer onErrorResume.
     */
    private Mono<Fulfillment> markCompleted(Fulfillment fulfillment) {
        fulfillment.setStatus(Fulfillment.FulfillmentStatus.COMPLETED);
        fulfillment.setCompletedAt(clock.instant());
        fulfillment.setFailureMessage(null);
        fulfillment.setNextRetryAt(null); // Clear next retry on success

        log.info("Fulfillment {} completed successfully", fulfillment.getId());

        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "DELIVERED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.COMPLETED.name(),
                "Auto-fulfillment success", "SYSTEM")
                .thenReturn(saved));
    }

    /**
     * Trace: a null or 0 count becomes 1, and nextRetryAt becomes now plus 5 minutes. A count of 1
     * becomes 2, with 15 minutes. A count of 2 becomes 3, which is not below MAX_RETRY_COUNT, so
     * no new retry time is set and the failure is logged as permanent.
     */
    private Mono<Fulfillment> markFailed(Fulfillment fulfillment, Throwable t) {
        if (log.isDebugEnabled()) {
            log.error("Fulfillment {} failed during processing", fulfillment.getId(), t);
        }

        String errorMessage = t.getMessage();
        fulfillment.setStatus(Fulfillment.FulfillmentStatus.FAILED);
        fulfillment.setFailureMessage(errorMessage);

        // Handle Retry Logic
        int retryCount =
            fulfillment.getRetryCount() == null ? 0 : fulfillment.getRetryCount();
        fulfillment.setRetryCount(retryCount + 1);

        if (fulfillment.getRetryCount() < MAX_RETRY_COUNT) {
            int delayIndex = Math.min(retryCount, RETRY_DELAYS.length - 1);
            fulfillment
                .setNextRetryAt(clock.instant().plus(RETRY_DELAYS[delayIndex]));
            log.warn("Fulfillment {} failed (retry {}/{}), next retry at {}: {}",
                fulfillment.getId(), fulfillment.getRetryCount(), MAX_RETRY_COUNT,
                fulfillment.getNextRetryAt(), errorMessage);
        } else {
            log.error("Fulfillment {} failed permanently after {} retries: {}",
                fulfillment.getId(), MAX_RETRY_COUNT, errorMessage);
        }

        // History records PROCESSING as the prior status because this runs only after
        // processFulfillment has saved that status.
        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "FAILED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.FAILED.name(),
                errorMessage, "SYSTEM")
                .thenReturn(saved));
    }

    private Mono<Void> logHistory(Fulfillment fulfillment, String action,
        String statusBefore, String statusAfter, String message, String operator) {
        return fulfillmentHistoryRepository.save(
            FulfillmentHistory.builder()
                .fulfillmentId(fulfillment.getId())
                .action(action)
                .statusBefore(statusBefore)
                .statusAfter(statusAfter)
                .message(message)
                .operator(operator)
                .createdAt(clock.instant())
                .build()
        ).then();
    }

    private @Nullable VirtualDeliveryHandler findHandler(
        VirtualDeliveryConfig.DeliveryType deliveryType) {
        // Returns null rather than an empty Mono so that executeFulfillment can turn a missing
        // handler into an error naming the type.
        return deliveryHandlers.stream()
            .filter(h -> h.supports(deliveryType))
            .findFirst()
            .orElse(null);
    }

    private @Nullable VirtualDeliveryConfigData parseConfigData(
        VirtualDeliveryConfig config) {
        return config.getConfig().getData();
    }

    /**
     * A FAILED fulfillment qualifies again whatever its retry count or next retry time; any other
     * status except PENDING is skipped.
     */
    private static boolean isProcessable(Fulfillment fulfillment) {
        var status = fulfillment.getStatus();
        return FulfillmentStatus.PENDING.equals(status)
            || FulfillmentStatus.FAILED.equals(status);
    }
}
