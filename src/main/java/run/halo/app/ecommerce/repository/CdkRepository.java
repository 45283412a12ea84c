package run.halo.app.ecommerce.repository;

import java.time.Instant;
import java.util.Collection;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.relational.core.sql.LockMode;
import org.springframework.data.relational.repository.Lock;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;

/**
 * Repository for CDK (Card Key) operations.
 *
 * <p>Provides database access for CDK management and the CDK allocation operation with
 * pessimistic locking.</p>
 *
 * <p>The findByProductVariantIdAndStatus method uses a PESSIMISTIC_WRITE lock so that
 * one CDK is not assigned to multiple orders under concurrent checkout.</p>
 */
@Repository
public interface CdkRepository extends R2dbcRepository<Cdk, Long> {

    /**
     * Finds and locks CDKs of the given status for a product variant.
     *
     * <p>Uses pessimistic write lock (SELECT ... FOR UPDATE) to prevent concurrent access.
     * This ensures that when processing checkout for multiple customers simultaneously,
     * each CDK is allocated to only one customer.</p>
     *
     * <p><strong>IMPORTANT:</strong> Must be called within a transaction. The lock is
     * held until the transaction commits or rolls back.</p>
     *
     * @param productVariantId the product variant ID
     * @param status           the CDK status (typically AVAILABLE)
     * @param pageable         pagination (use PageRequest.of(0, quantity) for limit)
     * @return flux of locked CDKs
     */
    @Lock(LockMode.PESSIMISTIC_WRITE)
    Flux<Cdk> findByProductVariantIdAndStatus(
        Long productVariantId,
        Cdk.CdkStatus status,
        Pageable pageable
    );

    /**
     * Batch updates CDKs to SOLD status with order information.
     *
     * <p>Only CDKs that are still AVAILABLE are updated.</p>
     *
     * @param orderItemId the order item ID
     * @param orderId     the order ID
     * @param soldAt      the sold timestamp
     * @param cdkIds      list of CDK IDs to mark as sold
     * @return number of CDKs updated
     */
    @Modifying
    @Query("UPDATE cdks\n"
        + "SET status = 'SOLD', order_item_id = :orderItemId, order_id = :orderId, sold_at = :soldAt\n"
        + "WHERE id IN (:cdkIds) AND status = 'AVAILABLE'")
    Mono<Long> batchSold(
        Long orderItemId,
        Long orderId,
        Instant soldAt,
        Iterable<Long> cdkIds
    );

    /**
     * Finds CDKs allocated to an order item.
     *
     * @param orderItemId the order item ID
     * @return flux of CDKs
     */
    Flux<Cdk> findByOrderItemId(Long orderItemId);

    /**
     * Finds CDKs allocated to multiple order items.
     *
     * @param orderItemIds collection of order item IDs
     * @return flux of CDKs
     */
    Flux<Cdk> findByOrderItemIdIn(Collection<Long> orderItemIds);
}
