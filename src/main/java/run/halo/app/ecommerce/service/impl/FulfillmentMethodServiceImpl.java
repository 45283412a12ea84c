/*
 * Implements create, update, delete and lookup of fulfillment methods over a reactive repository.
 * Create and update validate the request by throwing synchronously, trim the name, then save,
 * turning a DuplicateKeyException from the save into a BadRequestException carrying the trimmed
 * name. Update and delete report an unknown id as a NotFoundException; getById and listAll just
 * map whatever the repository emits.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.FulfillmentMethod;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.model.FulfillmentMethodResponse;
import run.halo.app.ecommerce.repository.FulfillmentMethodRepository;
import run.halo.app.ecommerce.service.FulfillmentMethodService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Implementation of {@link FulfillmentMethodService}.
 *
 * <p>Provides full CRUD capabilities for fulfillment method definitions.
 */
@Service
@RequiredArgsConstructor
class FulfillmentMethodServiceImpl implements FulfillmentMethodService {

    private final FulfillmentMethodRepository fulfillmentMethodRepository;

    @Override
    public Mono<FulfillmentMethodResponse> create(FulfillmentMethodRequest request) {
        // validateRequest throws instead of returning an error Mono, so an invalid request fails
        // the call itself before any Mono is returned.
        validateRequest(request);

        // The trimmed name is kept in a final local so the duplicate-key mapping below can report
        // the same value that was saved.
        final String sanitizedName = request.getName().trim();
        FulfillmentMethod method = FulfillmentMethod.builder()
            .name(sanitizedName)
            .type(request.getType())
            .instructions(request.getInstructions())
            .config(request.getConfig())
            .isActive(request.getActive())
            .isAutomated(request.getAutomated())
            .build();

        // onErrorMap changes only DuplicateKeyException; other save errors pass through unchanged.
        return fulfillmentMethodRepository.save(method)
            .onErrorMap(DuplicateKeyException.class, e ->
                new BadRequestException("problemDetail.ecommerce.fulfillmentMethod.nameExists",
                    new Object[] {sanitizedName},
                    "Fulfillment method name already exists: " + sanitizedName))
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Mono<FulfillmentMethodResponse> update(Long id, FulfillmentMethodRequest request) {
        validateRequest(request);

        final String sanitizedName = request.getName().trim();
        // The supplier form of Mono.error builds the NotFoundException only when the lookup comes
        // back empty.
        return fulfillmentMethodRepository.findById(id)
            .switchIfEmpty(Mono.error(() ->
                new NotFoundException("problemDetail.ecommerce.fulfillmentMethod.notFound",
                    new Object[] {id},
                    "Fulfillment method not found: " + id)))
            .map(existing -> {
                existing.setName(sanitizedName);
                existing.setType(request.getType());
                existing.setInstructions(request.getInstructions());
                existing.setConfig(request.getConfig());
                // The active and automated flags are copied as given, so a request that leaves
                // them null stores null.
                existing.setIsActive(request.getActive());
                existing.setIsAutomated(request.getAutomated());
                return existing;
            })
            .flatMap(fulfillmentMethodRepository::save)
            .onErrorMap(DuplicateKeyException.class, e ->
                new BadRequestException("problemDetail.ecommerce.fulfillmentMethod.nameExists",
                    new Object[] {sanitizedName},
                    "Fulfillment method name already exists: " + sanitizedName))
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Checking existence first lets a missing id fail with NotFoundException rather than
        // completing silently.
        return fulfillmentMethodRepository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(() ->
                        new NotFoundException("problemDetail.ecommerce.fulfillmentMethod.notFound",
                            new Object[] {id},
                            "Fulfillment method not found: " + id));
                }
                return fulfillmentMethodRepository.deleteById(id);
            });
    }

    @Override
    public Mono<FulfillmentMethodResponse> getById(Long id) {
        // An unknown id yields an empty Mono, not an error.
        return fulfillmentMethodRepository.findById(id)
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Flux<FulfillmentMethodResponse> listAll() {
        return fulfillmentMethodRepository.findAll()
            .map(FulfillmentMethodResponse::toResponse);
    }

    private void validateRequest(FulfillmentMethodRequest request) {
        if (request == null) {
            throw new BadRequestException("problemDetail.ecommerce.fulfillmentMethod.requestBodyRequired",
                null,
                "Request body is required");
        }
        // hasText rejects null, empty and whitespace-only names, so the later trim never yields an
        // empty string.
        if (!StringUtils.hasText(request.getName())) {
            throw new BadRequestException("problemDetail.ecommerce.fulfillmentMethod.nameRequired", null,
                "Name is required");
        }
        if (request.getType() == null) {
            throw new BadRequestException("problemDetail.ecommerce.fulfillmentMethod.typeRequired", null,
                "Type is required");
        }
    }
}
