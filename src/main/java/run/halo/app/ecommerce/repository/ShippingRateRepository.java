/*
 * Reactive access to shipping rates, listed by zone.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ShippingRate;

@Repository
public interface ShippingRateRepository extends R2dbcRepository<ShippingRate, Long> {

    Flux<ShippingRate> findAllByShippingZoneId(Long shippingZoneId);

    /**
     * Loads the rates of many zones in one query, and callers group them by shippingZoneId.
     */
    Flux<ShippingRate> findAllByShippingZoneIdIn(Collection<Long> shippingZoneIds);
}
