package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.DigitalResource;

/**
 * Repository for digital resource operations.
 *
 * <p>Provides database access for digital resources and loading them by variant ID.</p>
 */
@Repository
public interface DigitalResourceRepository extends R2dbcRepository<DigitalResource, Long> {

    /**
     * Finds all digital resources for a product variant.
     *
     * @param productVariantId the product variant ID
     * @return flux of digital resources associated with this variant
     */
    Flux<DigitalResource> findByProductVariantId(Long productVariantId);
}
