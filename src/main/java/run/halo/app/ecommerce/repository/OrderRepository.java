package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.relational.core.sql.LockMode;
import org.springframework.data.relational.repository.Lock;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

/**
 * Repository for Order operations.
 */
@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    /**
     * Finds an order by ID and acquires a pessimistic write lock (SELECT ... FOR UPDATE).
     * Must be called within a transaction.
     *
     * @param orderId the order ID
     * @return mono of locked order
     */
    @Query("SELECT * FROM orders WHERE id = :orderId FOR UPDATE")
    @Lock(LockMode.PESSIMISTIC_WRITE)
    Mono<Order> findByIdForUpdate(Long orderId);

    /**
     * Finds an order by ID and customer ID.
     *
     * @param id         the order ID
     * @param customerId the customer ID
     * @return mono of order, empty if not found
     */
    Mono<Order> findByIdAndCustomerId(Long id, Long customerId);

    /**
     * Finds an order by its public order code.
     *
     * @param orderCode the public order code
     * @return mono of order, empty if not found
     */
    Mono<Order> findByOrderCode(String orderCode);

    /**
     * Finds an order by its public order code scoped to a customer.
     *
     * @param orderCode  the public order code
     * @param customerId the customer ID
     * @return mono of order, empty if not found or does not belong to customer
     */
    Mono<Order> findByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Checks whether an order exists by its public order code and customer ID.
     *
     * @param orderCode  the public order code
     * @param customerId the customer ID
     * @return mono true if order exists for the given customer
     */
    Mono<Boolean> existsByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Updates order payment status atomically only when current status matches expected.
     * Returns number of affected rows (1 = success, 0 = concurrent conflict).
     *
     * @param orderId the order ID
     * @param status new payment status
     * @param previousStatus previous payment status (for CAS)
     * @return mono of number of updated rows
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = :status "
        + "WHERE id = :orderId AND payment_status = :previousStatus "
        + "AND status = 'OPEN'")
    Mono<Integer> updatePaymentStatus(
        Long orderId,
        Order.OrderPaymentStatus status,
        Order.OrderPaymentStatus previousStatus
    );

    /**
     * Marks an open, pending order as paid.
     * Returns number of affected rows (0 if the order was not pending or not open).
     *
     * @param orderId the order ID
     * @param paidAt the payment timestamp
     * @return mono of number of updated rows
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = 'PAID', paid_at = :paidAt "
        + "WHERE id = :orderId AND payment_status = 'PENDING' "
        + "AND status = 'OPEN'")
    Mono<Integer> tryToMarkOrderAsPaid(Long orderId, Instant paidAt);

    /**
     * Updates order fulfillment status atomically only when current status matches expected.
     * Returns number of affected rows (1 = success, 0 = concurrent conflict).
     *
     * @param orderId the order ID
     * @param status new fulfillment status
     * @param previousStatus previous fulfillment status (for CAS)
     * @return mono of number of updated rows
     */
    @Modifying
    @Query("UPDATE orders SET fulfillment_status = :status "
        + "WHERE id = :orderId AND fulfillment_status = :previousStatus")
    Mono<Integer> updateFulfillmentStatus(
        Long orderId,
        Order.OrderFulfillmentStatus status,
        Order.OrderFulfillmentStatus previousStatus
    );
}
