/*
 * Reactive access to shipping zones, listed by shipping profile.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ShippingZone;

@Repository
public interface ShippingZoneRepository extends R2dbcRepository<ShippingZone, Long> {

    Flux<ShippingZone> findAllByShippingProfileId(Long shippingProfileId);

    /**
     * Loads the zones of many profiles in one query, and callers group them by profile.
     */
    Flux<ShippingZone> findAllByShippingProfileIdIn(Collection<Long> shippingProfileIds);
}
