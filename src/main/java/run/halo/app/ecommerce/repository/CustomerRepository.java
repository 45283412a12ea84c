/*
 * Reactive access to customers, looked up by their user id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

@Repository
public interface CustomerRepository extends R2dbcRepository<Customer, Long> {

    /**
     * Empty when the user has no customer row yet.
     */
    Mono<Customer> findByUserId(String userId);
}
