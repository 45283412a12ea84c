/*
 * Reactive access to shipping profiles, including the default one.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ShippingProfile;

@Repository
public interface ShippingProfileRepository extends R2dbcRepository<ShippingProfile, Long> {

    /**
     * Takes the first default profile found, and is empty if none is flagged as default.
     */
    Mono<ShippingProfile> findFirstByIsDefaultTrue();
}
