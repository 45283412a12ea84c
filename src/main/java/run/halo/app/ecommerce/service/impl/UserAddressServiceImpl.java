/*
 * Creates and updates a customer's saved address. Both paths build a fresh entity from the request
 * through convertAndResolve, which waits for AddressService to resolve the address before handing
 * it on to be saved. An update first loads the stored row and checks that it belongs to the
 * calling customer.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.AddressService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class UserAddressServiceImpl implements UserAddressService {

    private final UserAddressRepository userAddressRepository;

    private final AddressService addressService;

    @Override
    public Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId) {
        // No id is set on the built entity, so the save stores it as a new row.
        return convertAndResolve(request, customerId).flatMap(userAddressRepository::save);
    }

    @Override
    public Mono<UserAddressResponse> update(Long id, UserAddressUpsertRequest request, Long customerId) {
        // A row owned by another customer is filtered out, so it gets the same not-found error as
        // an id that does not exist. Only the id is taken from the stored row; every other field
        // comes from the request.
        return userAddressRepository.findById(id)
            .filter(address -> customerId.equals(address.getCustomerId()))
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.address.notFound", null, "User address not found")))
            .flatMap(existing -> convertAndResolve(request, customerId)
                .doOnNext(address -> address.setId(existing.getId())))
            .flatMap(userAddressRepository::save)
            .map(UserAddressResponse::toResponse);
    }

    @Override
    public Mono<UserAddress> convertAndResolve(UserAddressUpsertRequest request, Long customerId) {
        var address = UserAddress.builder()
            .customerId(customerId)
            .firstName(request.firstName())
            .lastName(request.lastName())
            .contactPhone(request.contactPhone())
            .provinceCode(request.provinceCode())
            .cityCode(request.cityCode())
            .districtCode(request.districtCode())
            .streetAddress(request.streetAddress())
            .postalCode(request.postalCode())
            .build();
        // thenReturn waits for resolution to finish and drops its value, then emits this same
        // address object; an error from resolution is passed on instead.
        return addressService.resolveUserAddress(address).thenReturn(address);
    }
}
