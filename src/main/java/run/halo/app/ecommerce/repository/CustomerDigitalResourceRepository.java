package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;

/**
 * Repository for customer digital resource assignment operations.
 *
 * <p>Provides database access for customer digital resource queries.</p>
 */
@Repository
public interface CustomerDigitalResourceRepository
    extends R2dbcRepository<CustomerDigitalResource, Long> {

    /**
     * Finds all digital resource assignments for a customer.
     *
     * @param customerId the customer ID
     * @return flux of digital resource assignments
     */
    Flux<CustomerDigitalResource> findByCustomerId(Long customerId);

    /**
     * Finds all digital resource assignments for an order item.
     *
     * @param orderItemId the order item ID
     * @return flux of digital resource assignments
     */
    Flux<CustomerDigitalResource> findByOrderItemId(Long orderItemId);

    /**
     * Finds all digital resource assignments for multiple order items.
     *
     * @param orderItemIds collection of order item IDs
     * @return flux of digital resource assignments
     */
    Flux<CustomerDigitalResource> findByOrderItemIdIn(Collection<Long> orderItemIds);

    /**
     * Finds a digital resource assignment by ID and customer ID.
     *
     * @param id         the assignment ID
     * @param customerId the customer ID
     * @return mono of digital resource assignment, empty if not found
     */
    Mono<CustomerDigitalResource> findByIdAndCustomerId(Long id, Long customerId);

    /**
     * Finds a digital resource assignment by the customer-facing public ID and customer ID.
     *
     * @param publicId   the customer-facing public ID
     * @param customerId the customer ID
     * @return mono of digital resource assignment, empty if not found
     */
    Mono<CustomerDigitalResource> findByPublicIdAndCustomerId(String publicId, Long customerId);

    /**
     * Finds a digital resource assignment by customer ID and public ID.
     *
     * @param customerId the customer ID
     * @param publicId   the customer-facing public ID
     * @return mono of digital resource assignment, empty if not found
     */
    Mono<CustomerDigitalResource> findByCustomerIdAndPublicId(Long customerId, String publicId);
}
