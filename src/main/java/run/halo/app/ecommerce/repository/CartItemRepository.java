/*
 * Reactive R2DBC access to cart items, with the queries scoped to one customer.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;

@Repository
public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {

    Flux<CartItem> findByCustomerId(Long customerId);

    /**
     * Returns a Mono, so it expects at most one row for each customer and variant pair.
     */
    Mono<CartItem> findByCustomerIdAndProductVariantId(Long customerId, Long productVariantId);

    Mono<Void> deleteByCustomerId(Long customerId);

    /**
     * Ids that belong to another customer are simply left out of the result.
     */
    Flux<CartItem> findAllByCustomerIdAndIdIn(Long customerId, Collection<Long> ids);
}
