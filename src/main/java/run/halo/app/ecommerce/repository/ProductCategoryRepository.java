/*
 * Reactive access to product categories, by parent and by slug.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;

@Repository
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {

    /**
     * True when any category has this parent, meaning it has children.
     */
    Mono<Boolean> existsByParentId(Long parentId);

    /**
     * Returns a Mono, so it expects slugs to be unique.
     */
    Mono<ProductCategory> findBySlug(String slug);
}
