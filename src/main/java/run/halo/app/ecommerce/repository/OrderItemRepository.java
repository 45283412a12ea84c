package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * In incrementFulfilledQuantity a null fulfilled_quantity counts as 0: with quantity 5 and 3
 * fulfilled, adding 2 updates one row, adding 3 updates none.
 */
@Repository
public interface OrderItemRepository extends R2dbcRepository<OrderItem, Long> {

    Flux<OrderItem> findAllByOrderId(Long orderId);

    Flux<OrderItem> findAllByOrderIdIn(Collection<Long> orderIds);

    /**
     * Only items of that order come back, so ids from another order are dropped.
     */
    Flux<OrderItem> findAllByOrderIdAndIdIn(Long orderId, Collection<Long> ids);

    /**
     * Adds to the fulfilled quantity of an order item, never past its quantity.
     *
     * @param orderItemId the order item ID
     * @param quantity the quantity fulfilled now
     * @return number of updated rows, 0 when it would be over-fulfilled
     */
    @Modifying
    @Query("UPDATE order_items SET fulfilled_quantity = COALESCE(fulfilled_quantity, 0) + :quantity "
        + "WHERE id = :orderItemId AND COALESCE(fulfilled_quantity, 0) + :quantity <= quantity")
    Mono<Integer> incrementFulfilledQuantity(Long orderItemId, Integer quantity);
}
