/*
 * Reactive access to fulfillment labels, loaded in batches by fulfillment.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentLabel;

@Repository
public interface FulfillmentLabelRepository extends R2dbcRepository<FulfillmentLabel, Long> {

    /**
     * One query for many fulfillments, so callers must group the labels themselves.
     */
    Flux<FulfillmentLabel> findAllByFulfillmentIdIn(Collection<Long> fulfillmentIds);
}
