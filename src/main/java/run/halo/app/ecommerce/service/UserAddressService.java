package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;

/**
 * Service for the address book of a customer.
 */
public interface UserAddressService {

    /**
     * Saves a new address of the customer, with its region names resolved.
     */
    Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId);

    /**
     * Updates an address of the customer; another customer's address is not found.
     */
    Mono<UserAddressResponse> update(Long id, UserAddressUpsertRequest request, Long customerId);

    /**
     * Turns the request into an address of the customer, with its region names resolved, without saving it.
     */
    Mono<UserAddress> convertAndResolve(UserAddressUpsertRequest request, Long customerId);
}
