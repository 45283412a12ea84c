package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * In deductStock the check and the subtraction are one statement, so concurrent orders cannot take
 * stock below zero: with stock 3, taking 2 updates one row, then taking 2 again updates none.
 */
@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {

    Flux<ProductVariant> findByProductId(Long productId);

    Flux<ProductVariant> findAllByProductIdAndStatus(Long productId,
        ProductVariant.ProductVariantStatus status);

    Mono<Void> deleteByProductId(Long productId);

    /**
     * Takes the quantity off the stock of a variant, never below zero.
     *
     * @param productVariantId the product variant ID
     * @param quantity the quantity to take
     * @return number of updated rows, 0 when the stock is short
     */
    @Modifying
    @Query("UPDATE product_variants SET stock = stock - :quantity "
        + "WHERE id = :productVariantId AND stock >= :quantity")
    Mono<Integer> deductStock(Long productVariantId, Integer quantity);
}
