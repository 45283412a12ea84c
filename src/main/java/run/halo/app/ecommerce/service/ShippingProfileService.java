package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;

/**
 * Administration of the shipping profiles, with their zones and rates.
 */
public interface ShippingProfileService {

    /**
     * Create a shipping profile with its zones, and move the given variants to it.
     *
     * @param request the profile; its name must be new
     * @return the created profile
     */
    Mono<ShippingProfileConsoleResponse> create(ShippingProfileConsoleRequest request);

    /**
     * Get a shipping profile by id.
     */
    Mono<ShippingProfileConsoleResponse> getById(Long id);

    /**
     * Get the default profile, the one that variants without a profile of their own ship under.
     */
    Mono<ShippingProfileConsoleResponse> getDefaultProfile();

    /**
     * Update a shipping profile: zones and rates with an id are updated, those without are
     * added, those left out are removed; the same for its variants.
     *
     * @param id the profile id
     * @param request the new values
     * @return empty when done
     */
    Mono<Void> update(Long id, ShippingProfileConsoleRequest request);

    /**
     * List the shipping profiles with the given ids.
     */
    Flux<ShippingProfileConsoleResponse> listBy(Collection<Long> shippingProfileIds);
}
