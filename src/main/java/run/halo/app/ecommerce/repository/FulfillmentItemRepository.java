/*
 * Reactive access to the items of fulfillments, loaded for one fulfillment or for several.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentItem;

@Repository
public interface FulfillmentItemRepository extends R2dbcRepository<FulfillmentItem, Long> {

    Flux<FulfillmentItem> findAllByFulfillmentId(Long fulfillmentId);

    /**
     * Loads the items of many fulfillments in a single query, so callers group them by
     * fulfillmentId.
     */
    Flux<FulfillmentItem> findAllByFulfillmentIdIn(Collection<Long> fulfillmentIds);
}
