/*
 * Declares reactive customer lookups by user ID string, by numeric ID, and in bulk over a
 * collection of IDs.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

public interface CustomerService {

    Mono<Customer> ensureCustomerByUserId(String userId);

    Mono<Customer> findById(Long id);

    Flux<Customer> findAllByIds(Collection<Long> ids);
}
