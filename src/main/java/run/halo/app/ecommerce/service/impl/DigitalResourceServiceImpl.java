/*
 * Implements create, update, delete and lookup of digital resources over a reactive repository,
 * returning them as response objects. Create and update first run validateRequest as a Mono, and
 * only when it completes empty do they build or load an entity, copy the request's fields onto it
 * and save it. Update and delete report a missing id as a 404 ResponseStatusException, while
 * getById just completes empty. Names are trimmed before storage; the other fields are stored as
 * given.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.DigitalResource;
import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;
import run.halo.app.ecommerce.repository.DigitalResourceRepository;
import run.halo.app.ecommerce.service.DigitalResourceService;

/**
 * Implementation of {@link DigitalResourceService}.
 *
 * <p>Handles CRUD operations for digital resources, including validation of
 * resource type-specific fields (resourceUrl required for STATIC_URL, attachmentId
 * required for ATTACHMENT).
 */
@Service
@RequiredArgsConstructor
class DigitalResourceServiceImpl implements DigitalResourceService {

    private final DigitalResourceRepository repository;

    @Override
    public Mono<DigitalResourceResponse> create(DigitalResourceRequest request) {
        // Validation errors end the chain here, so nothing is built or saved for an invalid
        // request.
        return validateRequest(request)
            .then(Mono.defer(() -> {
                DigitalResource resource = DigitalResource.builder()
                    .productVariantId(request.getProductVariantId())
                    .name(request.getName().trim())
                    .description(request.getDescription())
                    .resourceType(request.getResourceType())
                    .resourceUrl(request.getResourceUrl())
                    .authToken(request.getAuthToken())
                    .attachmentId(request.getAttachmentId())
                    .build();

                // The saved entity, not the built one, is mapped, so values assigned on save
                // appear in the response.
                return repository.save(resource)
                    .map(DigitalResourceResponse::fromEntity);
            }));
    }

    @Override
    public Mono<DigitalResourceResponse> update(Long id, DigitalResourceRequest request) {
        // The request is validated before the lookup, so an invalid body for an unknown id yields
        // the input error, not 404.
        return validateRequest(request)
            .then(Mono.defer(() ->
                repository.findById(id)
                    .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.NOT_FOUND,
                        "Digital resource not found: " + id)))
                    .map(existing -> {
                        // Every field is overwritten, including with nulls: a request without a
                        // description clears the stored one.
                        existing.setProductVariantId(request.getProductVariantId());
                        // A name such as "  Ebook " is stored as "Ebook"; validation has already
                        // rejected names that are blank after trimming.
                        existing.setName(request.getName().trim());
                        existing.setDescription(request.getDescription());
                        existing.setResourceType(request.getResourceType());
                        existing.setResourceUrl(request.getResourceUrl());
                        existing.setAuthToken(request.getAuthToken());
                        existing.setAttachmentId(request.getAttachmentId());
                        return existing;
                    })
                    .flatMap(repository::save)
                    .map(DigitalResourceResponse::fromEntity)
            ));
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Checking existence first lets a missing id fail with 404 rather than completing as if it
        // had been deleted.
        return repository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(new ResponseStatusException(
                        HttpStatus.NOT_FOUND,
                        "Digital resource not found: " + id));
                }
                return repository.deleteById(id);
            });
    }

    @Override
    public Mono<DigitalResourceResponse> getById(Long id) {
        // An unknown id yields an empty Mono, not an error, unlike update and delete.
        return repository.findById(id)
            .map(DigitalResourceResponse::fromEntity);
    }

    @Override
    public Flux<DigitalResourceResponse> listByProductVariantId(Long productVariantId) {
        return repository.findByProductVariantId(productVariantId)
            .map(DigitalResourceResponse::fromEntity);
    }

    @Override
    public Flux<DigitalResourceResponse> listAll() {
        return repository.findAll()
            .map(DigitalResourceResponse::fromEntity);
    }

    /**
     * Validates the request based on resource type requirements.
     *
     * @param request the request to validate
     * @return Mono that completes if valid, errors otherwise
     */
    private Mono<Void> validateRequest(DigitalResourceRequest request) {
        // Each check returns an error Mono instead of throwing, so callers see the failure as a
        // signal on the chain.
        if (request == null) {
            return Mono.error(new ServerWebInputException("Request body is required"));
        }

        // hasText rejects null, empty and whitespace-only names, such as "   ".
        if (!StringUtils.hasText(request.getName())) {
            return Mono.error(new ServerWebInputException("Name is required"));
        }

        DigitalResource.ResourceType resourceType = request.getResourceType();
        if (resourceType == null) {
            return Mono.error(new ServerWebInputException("Resource type is required"));
        }

        // Only STATIC_URL and ATTACHMENT have extra required fields; any other type passes with
        // only name and type set.
        if (DigitalResource.ResourceType.STATIC_URL.equals(resourceType)) {
            if (!StringUtils.hasText(request.getResourceUrl())) {
                return Mono.error(
                    new ServerWebInputException("Resource URL is required for STATIC_URL type"));
            }
        } else if (DigitalResource.ResourceType.ATTACHMENT.equals(resourceType)) {
            if (!StringUtils.hasText(request.getAttachmentId())) {
                return Mono.error(
                    new ServerWebInputException("Attachment ID is required for ATTACHMENT type"));
            }
        }

        // An empty Mono signals a valid request; create and update continue through then().
        return Mono.empty();
    }
}
