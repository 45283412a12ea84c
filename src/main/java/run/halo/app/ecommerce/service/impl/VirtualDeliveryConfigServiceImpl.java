/*
 * Manages virtual delivery config records through a reactive repository and converts each stored
 * entity into a response object. Create and update first run validateRequest, which requires a
 * non-null request, product variant ID and delivery type. They then build or overwrite the entity,
 * save it, and turn a DuplicateKeyException into a bad-request error that names the variant and
 * delivery type. Delete checks that the record exists and fails with NOT_FOUND if it does not. The
 * read methods convert whatever the repository emits and complete empty when nothing matches,
 * without raising an error.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigRequest;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigResponse;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.ecommerce.service.VirtualDeliveryConfigService;

@Service
@RequiredArgsConstructor
class VirtualDeliveryConfigServiceImpl implements VirtualDeliveryConfigService {

    private final VirtualDeliveryConfigRepository repository;

    @Override
    public Mono<VirtualDeliveryConfigResponse> create(VirtualDeliveryConfigRequest request) {
        // then() subscribes to the deferred branch only after validation completes without error.
        // Mono.defer keeps the builder from reading request getters while the pipeline is being
        // assembled, so a null request ends in the validation error instead of a
        // NullPointerException.
        return validateRequest(request)
            .then(Mono.defer(() -> {
                var config = VirtualDeliveryConfig.builder()
                    .productVariantId(request.getProductVariantId())
                    .deliveryType(request.getDeliveryType())
                    .isEnabled(request.getIsEnabled())
                    .config(VirtualDeliveryConfigColumn.create(request.getConfig()))
                    .build();

                // Only DuplicateKeyException is rewritten, into a ServerWebInputException (a 400
                // status) carrying the variant ID and delivery type; any other save error passes
                // through unchanged.
                return repository.save(config)
                    .onErrorMap(DuplicateKeyException.class, e ->
                        new ServerWebInputException(
                            "Virtual delivery config already exists for product variant "
                                + request.getProductVariantId()
                                + " with delivery type " + request.getDeliveryType()
                        )
                    )
                    .map(VirtualDeliveryConfigResponse::fromEntity);
            }));
    }

    @Override
    public Mono<VirtualDeliveryConfigResponse> update(
        Long id,
        VirtualDeliveryConfigRequest request
    ) {
        // As in create, defer delays the findById lookup until validation has passed. A missing id
        // becomes NOT_FOUND before any save is attempted.
        return validateRequest(request)
            .then(Mono.defer(() -> repository.findById(id)
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND,
                    "Virtual delivery config not found: " + id
                )))
                .map(existing -> {
                    // Every field is replaced from the request, so a null isEnabled or config in
                    // the request overwrites the stored value; update replaces the record rather
                    // than merging into it.
                    existing.setProductVariantId(request.getProductVariantId());
                    existing.setDeliveryType(request.getDeliveryType());
                    existing.setIsEnabled(request.getIsEnabled());
                    existing.setConfig(VirtualDeliveryConfigColumn.create(request.getConfig()));
                    return existing;
                })
                .flatMap(repository::save)
                .onErrorMap(DuplicateKeyException.class, e ->
                    new ServerWebInputException(
                        "Virtual delivery config already exists for product variant "
                            + request.getProductVariantId()
                            + " with delivery type " + request.getDeliveryType()
                    )
                )
                .map(VirtualDeliveryConfigResponse::fromEntity)
            ));
    }

    @Override
    public Mono<Void> delete(Long id) {
        // The existence check makes a missing id end in NOT_FOUND instead of an empty completion,
        // and deleteById is subscribed only when the check returns true.
        return repository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(new ResponseStatusException(
                        HttpStatus.NOT_FOUND,
                        "Virtual delivery config not found: " + id
                    ));
                }

                return repository.deleteById(id);
            });
    }

    @Override
    public Mono<VirtualDeliveryConfigResponse> getById(Long id) {
        // An unknown id yields an empty Mono here, unlike update and delete, which signal
        // NOT_FOUND.
        return repository.findById(id)
            .map(VirtualDeliveryConfigResponse::fromEntity);
    }

    @Override
    public Flux<VirtualDeliveryConfigResponse> listByProductVariantId(Long productVariantId) {
        return repository.findByProductVariantId(productVariantId)
            .map(VirtualDeliveryConfigResponse::fromEntity);
    }

    @Override
    public Mono<VirtualDeliveryConfigResponse> getByProductVariantIdAndDeliveryType(
        Long productVariantId,
        VirtualDeliveryConfig.DeliveryType deliveryType
    ) {
        return repository.findByProductVariantIdAndDeliveryType(productVariantId, deliveryType)
            .map(VirtualDeliveryConfigResponse::fromEntity);
    }

    @Override
    public Flux<VirtualDeliveryConfigResponse> listAll() {
        return repository.findAll()
            .map(VirtualDeliveryConfigResponse::fromEntity);
    }

    /**
     * Checks run in order and the first failure wins: a request missing both the variant ID and
     * the delivery type reports only "Product variant ID is required". On success it returns an
     * empty Mono so callers can chain with then().
     */
    private Mono<Void> validateRequest(VirtualDeliveryConfigRequest request) {
        if (request == null) {
            return Mono.error(new ServerWebInputException(
                "Virtual delivery config request is empty"
            ));
        }

        if (request.getProductVariantId() == null) {
            return Mono.error(new ServerWebInputException("Product variant ID is required"));
        }

        if (request.getDeliveryType() == null) {
            return Mono.error(new ServerWebInputException("Delivery type is required"));
        }

        return Mono.empty();
    }
}
