/*
 * Creates, edits, reads and deletes sales channels, each holding a SalesChannelCode, a name and an
 * enabled flag. create and update check the request synchronously, trim the name, store a missing
 * enabled flag as false, and report a duplicate-key failure on save as an existing code. Deleting
 * a channel removes its payment method links through the second repository before removing the
 * channel row.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.entity.SalesChannel.SalesChannelCode;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class SalesChannelServiceImpl implements SalesChannelService {

    private final SalesChannelRepository salesChannelRepository;

    /**
     * Used only by delete, to remove a channel's payment method links before the channel itself.
     */
    private final SalesChannelPaymentMethodRepository salesChannelPaymentMethodRepository;

    @Override
    public Mono<SalesChannelResponse> create(SalesChannelRequest request) {
        // validateRequest throws directly, so an invalid request fails at the moment create is
        // called rather than as an error signal in the returned Mono.
        validateRequest(request);
        // enabled is true only for Boolean.TRUE; null and false both store false. getName is
        // trimmed here, and validateRequest has already ensured it is not null or blank.
        SalesChannel channel = SalesChannel.builder()
                .code(request.getCode())
                .name(request.getName().trim())
                .isEnabled(Boolean.TRUE.equals(request.getEnabled()))
                .build();
        // Any DuplicateKeyException from the save is reported as the code already existing, with
        // the requested code passed as the message argument.
        return salesChannelRepository.save(channel)
            .onErrorMap(DuplicateKeyException.class,
                    e -> new BadRequestException("problemDetail.ecommerce.salesChannel.codeExists", new Object[]{request.getCode()}, "Sales channel code already exists"))
                .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<SalesChannelResponse> update(Long id, SalesChannelRequest request) {
        // Validation runs before the lookup, so an invalid request fails even for an unknown id
        // and without anything being subscribed.
        validateRequest(request);
        return salesChannelRepository.findById(id)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.salesChannel.notFound", new Object[]{id}, "Sales channel not found")))
                .map(existing -> {
                    // The code may be changed on update; a clash with another channel surfaces as
                    // the same BadRequestException as in create.
                    existing.setCode(request.getCode());
                    existing.setName(request.getName().trim());
                    existing.setIsEnabled(Boolean.TRUE.equals(request.getEnabled()));
                    return existing;
                })
                .flatMap(salesChannelRepository::save)
            .onErrorMap(DuplicateKeyException.class,
                    e -> new BadRequestException("problemDetail.ecommerce.salesChannel.codeExists", new Object[]{request.getCode()}, "Sales channel code already exists"))
                .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Existence is checked first so that an unknown id gets NotFoundException instead of a
        // silent no-op.
        return salesChannelRepository.existsById(id)
                .flatMap(exists -> {
                    if (!exists) {
                        return Mono.error(() -> new NotFoundException("problemDetail.ecommerce.salesChannel.notFound", new Object[]{id}, "Sales channel not found"));
                    }
                    // The link rows are deleted first, so the channel row is removed only after
                    // its payment method links are gone.
                    return salesChannelPaymentMethodRepository.deleteAllBySalesChannelId(id)
                            .then(salesChannelRepository.deleteById(id));
                });
    }

    @Override
    public Mono<SalesChannelResponse> getById(Long id) {
        return salesChannelRepository.findById(id)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.salesChannel.notFound", new Object[]{id}, "Sales channel not found")))
                .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<SalesChannelResponse> getByCode(SalesChannelCode code) {
        return salesChannelRepository.findByCode(code)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.salesChannel.notFoundByCode", new Object[]{code}, "Sales channel not found by code")))
                .map(SalesChannelResponse::from);
    }

    @Override
    public Flux<SalesChannelResponse> listAll() {
        return salesChannelRepository.findAll()
                .map(SalesChannelResponse::from);
    }

    @Override
    public Flux<SalesChannelResponse> listEnabled() {
        // Filters in memory after loading every channel; a null isEnabled counts as disabled.
        return salesChannelRepository.findAll()
                .filter(channel -> Boolean.TRUE.equals(channel.getIsEnabled()))
                .map(SalesChannelResponse::from);
    }

    /**
     * Checks run in order (request present, code present, name with at least one non-whitespace
     * character), and the first failure throws.
     */
    private void validateRequest(SalesChannelRequest request) {
        if (request == null) {
            throw new BadRequestException("problemDetail.ecommerce.salesChannel.requestBodyRequired", null, "Request body required");
        }
        if (request.getCode() == null) {
            throw new BadRequestException("problemDetail.ecommerce.salesChannel.codeRequired", null, "Channel code required");
        }
        if (!StringUtils.hasText(request.getName())) {
            throw new BadRequestException("problemDetail.ecommerce.salesChannel.nameRequired", null, "Channel name required");
        }
    }
}
