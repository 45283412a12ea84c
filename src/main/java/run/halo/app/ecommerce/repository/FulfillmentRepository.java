package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * R2DBC repository for Fulfillment entities.
 *
 * <p>Provides reactive data access operations for fulfillment tracking,
 * including a query for finding fulfillments due for retry.</p>
 */
@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    /**
     * Finds all fulfillments for a specific order.
     *
     * @param orderId the order ID to filter by
     * @return reactive Flux of matching fulfillments
     */
    Flux<Fulfillment> findAllByOrderId(Long orderId);

    /**
     * Finds all fulfillments with the given status that are not yet exhausted
     * and past their next retry time.
     *
     * @param status the fulfillment status to filter
     * @param maxRetryCount the maximum retry count threshold
     * @param nextRetryAt the cutoff time
     * @return reactive Flux of matching fulfillments
     */
    Flux<Fulfillment> findAllByStatusAndRetryCountLessThanAndNextRetryAtBefore(
        Fulfillment.FulfillmentStatus status,
        Integer maxRetryCount,
        Instant nextRetryAt
    );
}
