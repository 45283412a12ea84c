/*
 * Loads one product by id or by handle, and only when its stored status matches the given one.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

@Repository
public interface ProductRepository extends R2dbcRepository<Product, Long> {

    /**
     * Yields an empty Mono when no row matches both the id and the status.
     */
    Mono<Product> findOneByIdAndStatus(Long id, Product.ProductStatus status);

    Mono<Product> findOneByHandleAndStatus(String handle, Product.ProductStatus status);
}
