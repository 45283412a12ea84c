package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.FulfillmentHistory;

/**
 * Repository for fulfillment history records.
 */
public interface FulfillmentHistoryRepository
    extends ReactiveCrudRepository<FulfillmentHistory, Long> {
}
