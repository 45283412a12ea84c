/*
 * Reactive access to the product descriptions, keyed by product.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductDescription;

@Repository
public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    /**
     * Returns a Mono, so it expects one description per product.
     */
    Mono<ProductDescription> findByProductId(Long productId);

    /**
     * Removes the product's description rows, for example when the product is deleted.
     */
    Mono<Void> deleteByProductId(Long productId);
}
