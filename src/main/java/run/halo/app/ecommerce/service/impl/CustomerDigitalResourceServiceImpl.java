/*
 * Exposes a customer's digital resources by passing each lookup straight to the repository, with
 * every query narrowed to the given customer id. Lookups by internal id or public id return a
 * single Mono, and the listing returns all of the customer's records as a Flux.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.service.CustomerDigitalResourceService;

@Service
@RequiredArgsConstructor
class CustomerDigitalResourceServiceImpl implements CustomerDigitalResourceService {

    private final CustomerDigitalResourceRepository customerDigitalResourceRepository;

    @Override
    public Flux<CustomerDigitalResource> listMyResources(Long customerId) {
        return customerDigitalResourceRepository.findByCustomerId(customerId);
    }

    @Override
    public Mono<CustomerDigitalResource> getMyResource(Long id, Long customerId) {
        return customerDigitalResourceRepository.findByIdAndCustomerId(id, customerId);
    }

    @Override
    public Mono<CustomerDigitalResource> getMyResourceByPublicId(String publicId, Long customerId) {
        return customerDigitalResourceRepository.findByPublicIdAndCustomerId(publicId, customerId);
    }

    /**
     * Queries the same customer and public id pair as getMyResourceByPublicId; a purchase counts
     * as verified when this yields a resource.
     */
    @Override
    public Mono<CustomerDigitalResource> verifyPurchase(String publicId, Long customerId) {
        return customerDigitalResourceRepository.findByCustomerIdAndPublicId(customerId, publicId);
    }
}
