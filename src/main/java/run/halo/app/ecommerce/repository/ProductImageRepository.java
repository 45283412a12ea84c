/*
 * Reactive access to the product images, always read in display order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductImage;

@Repository
public interface ProductImageRepository extends R2dbcRepository<ProductImage, Long> {

    /**
     * Returned in ascending sortOrder, so the caller does not need to sort them.
     */
    Flux<ProductImage> findByProductIdOrderBySortOrderAsc(Long productId);

    /**
     * Removes every image row of the product at once.
     */
    Mono<Void> deleteByProductId(Long productId);
}
