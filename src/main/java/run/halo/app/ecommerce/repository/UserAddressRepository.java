/*
 * Reactive access to addresses, always scoped to their customer.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    /**
     * The most recently updated address comes first.
     */
    Flux<UserAddress> findAllByCustomerIdOrderByUpdatedAtDesc(Long customerId);

    /**
     * Empty when the id belongs to another customer, which keeps access limited to the owner.
     */
    Mono<UserAddress> findByIdAndCustomerId(Long id, Long customerId);
}
