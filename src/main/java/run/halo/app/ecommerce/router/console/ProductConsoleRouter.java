/*
 * Serves the console product API: listing, reading, creating, updating and deleting products over
 * reactive R2DBC repositories. Create and update share one path. The body is checked by the Spring
 * Validator and then by validateRequest. The category is confirmed to exist, and the product row
 * is saved. Description, images and variants are then synced, and the price range is recomputed
 * from the variants and saved. All of this runs in one reactive transaction, after which the
 * result is re-read through ProductConsoleService. Delete removes the child rows before the
 * product row in a transaction. Reads delegate to ProductConsoleService.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.ProductType;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductRequest;
import run.halo.app.ecommerce.model.ProductRequest.ProductVariantPayload;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.SpecDefinitionPayload;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValuePayload;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Lombok generates a constructor over the final fields, so every dependency below is injected once
 * and never reassigned.
 */
@Component
@RequiredArgsConstructor
class ProductConsoleRouter implements CustomEndpoint {

    /**
     * Shared OpenAPI tag so all five operations are grouped together in the generated docs.
     */
    private static final String TAG = "EcommerceProductConsole";

    private final ProductRepository productRepository;
    private final ProductCategoryRepository productCategoryRepository;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductImageRepository productImageRepository;
    private final ProductVariantRepository productVariantRepository;
    /**
     * Used to build a fresh TransactionalOperator inside each create, update and delete call
     * rather than holding one operator as shared state.
     */
    private final ReactiveTransactionManager txManager;
    private final ProductConsoleService productConsoleService;
    /**
     * Used only for the bulk status update that archives variants missing from an update payload.
     */
    private final R2dbcEntityTemplate entityTemplate;
    /**
     * Runs against every bound query or request body before any repository work; any error is
     * turned into a RequestBodyValidationException.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route pairs a handler with its OpenAPI metadata; the id path parameter is
        // documented as Long to match what parseId accepts.
        return SpringdocRouteBuilder.route()
            .GET("products", this::listProducts, builder -> {
                builder.operationId("listEcommerceProducts")
                    .description("List products.")
                    .tag(TAG)
                    .response(responseBuilder()
                        .implementation(ProductConsolePage.class));
                // Adds the paging parameters and then the query filter parameters to the
                // documented list operation.
                PageableUtils.buildParameters(builder);
                ProductConsoleService.ProductConsoleQuery.buildParameters(builder);
            })
            .GET("products/{id}", this::getProduct, builder -> builder
                .operationId("getEcommerceProduct")
                .description("Get a single product by ID.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .POST("products", this::createProduct, builder -> builder
                .operationId("createEcommerceProduct")
                .description("Create a new product.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))
                    ))
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .PUT("products/{id}", this::updateProduct, builder -> builder
                .operationId("updateEcommerceProduct")
                .description("Update an existing product.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))
                    ))
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .DELETE("products/{id}", this::deleteProduct, builder -> builder
                .operationId("deleteEcommerceProduct")
                .description("Delete a product and its related resources.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(Void.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Binds query parameters into ProductConsoleQuery, validates them, resolves paging with id
     * descending as the fallback sort, and streams the service's page into a 200 response.
     */
    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        var queryProducts =
            serverRequest.bind(ProductConsoleService.ProductConsoleQuery.class)
                .flatMap(query -> {
                    var errors = validator.validateObject(query);
                    if (errors.hasErrors()) {
                        return Mono.error(new RequestBodyValidationException(errors));
                    }
                    return Mono.just(query);
                })
                .flatMap(query -> {
                    var pageable = PageableUtils.resolvePageable(
                        serverRequest.exchange(), Sort.by("id").descending()
                    );
                    return productConsoleService.query(query, pageable);
                });
        // The ParameterizedTypeReference keeps the Page<ProductResponse> generic type for the
        // encoder, which a plain class argument would lose.
        return ServerResponse.ok()
            .body(queryProducts, new ParameterizedTypeReference<Page<ProductResponse>>() {
            });
    }

    private Mono<ServerResponse> getProduct(ServerRequest request) {
        // parseId throws before any Mono is built, so a non-numeric id fails the handler directly
        // with BadRequestException.
        var id = parseId(request);
        var getProduct = productConsoleService.getById(id);
        return ServerResponse.ok()
            .body(getProduct, ProductResponse.class);
    }

    /**
     * Handler for POST: reads and validates the JSON body, delegates to the model-level
     * createProduct, and answers 201 Created with the assembled ProductResponse.
     */
    private Mono<ServerResponse> createProduct(ServerRequest request) {
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> createProduct(body)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Runs inside the handler's flatMap, so the BadRequestException thrown by validateRequest
     * surfaces as an error signal. The category check completes before the product is built. The
     * response is read back through the service only after the transaction has finished.
     */
    private Mono<ProductResponse> createProduct(ProductRequest requestModel) {
        validateRequest(requestModel);

        return ensureCategoryExists(requestModel.categoryId())
            .then(Mono.defer(() -> {
                var cover = deriveCoverImageUrl(requestModel);
                // An absent spec definition stays null instead of being converted.
                var specDefinition = Optional.ofNullable(requestModel.specDefinition())
                    .map(SpecDefinitionPayload::to)
                    .map(SpecDefinitions::create)
                    .orElse(null);

                var product = Product.builder()
                    .title(requestModel.title())
                    .handle(requestModel.handle())
                    .description(requestModel.description())
                    .coverImageUrl(cover)
                    .productType(requestModel.productType())
                    .specDefinition(specDefinition)
                    .categoryId(requestModel.categoryId())
                    .status(requestModel.status())
                    .externalLinkUrl(requestModel.productType() == ProductType.EXTERNAL
                        ? requestModel.externalLinkUrl() : null)
                    .build();

                // The transaction covers the product save, association sync and price update; the
                // category check before it and the read-back after it are outside.
                var tx = TransactionalOperator.create(txManager);
                // Saving first yields the generated id the associations need. Price range must
                // wait for the sync because it reads the variants just written.
                return productRepository.save(product)
                    .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                        .then(updatePriceRange(saved)))
                    .as(tx::transactional);
            }))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Handler for PUT: the path id is parsed up front, then the body is validated and passed to
     * the model-level update, returning 200 with the refreshed ProductResponse.
     */
    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        var id = parseId(request);
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> updateProduct(id, body)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Overwrites the stored product's editable fields from the request; handle is not among them,
     * so it keeps its stored value. The lookup, save, sync and price update share one transaction.
     * A missing id yields NotFoundException.
     */
    private Mono<ProductResponse> updateProduct(Long id, ProductRequest requestModel) {
        validateRequest(requestModel);

        var tx = TransactionalOperator.create(txManager);
        return ensureCategoryExists(requestModel.categoryId())
            .then(productRepository.findById(id)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.ecommerce.product.notFound", null, "Product not found"
                )))
                .flatMap(existing -> {
                    var cover = deriveCoverImageUrl(requestModel);
                    var specDefinition = SpecDefinitions.create(
                        SpecDefinitionPayload.to(requestModel.specDefinition())
                    );

                    existing.setTitle(requestModel.title());
                    existing.setDescription(requestModel.description());
                    existing.setCoverImageUrl(cover);
                    existing.setProductType(requestModel.productType());
                    existing.setSpecDefinition(specDefinition);
                    existing.setCategoryId(requestModel.categoryId());
                    existing.setStatus(requestModel.status());
                    existing.setExternalLinkUrl(requestModel.productType() == ProductType.EXTERNAL
                        ? requestModel.externalLinkUrl() : null);

                    return productRepository.save(existing);
                })
                .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                    .then(updatePriceRange(saved)))
                .as(tx::transactional))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Deletes description, image and variant rows, then the product row, in one transaction,
     * answering 204. An unknown id gives NotFoundException; an integrity violation during the
     * deletes is reported as DeleteConstraintException.
     */
    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        var id = parseId(request);
        var tx = TransactionalOperator.create(txManager);
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found"
            )))
            .flatMap(product -> Mono.when(
                productDescriptionRepository.deleteByProductId(id),
                productImageRepository.deleteByProductId(id),
                productVariantRepository.deleteByProductId(id)
            ).then(productRepository.deleteById(id))
            .as(tx::transactional))
            .onErrorMap(DataIntegrityViolationException.class,
                t -> new DeleteConstraintException())
            .then(ServerResponse.noContent().build());
    }

    /**
     * Mono.when subscribes to all three syncs and completes when each has completed; an error from
     * any one fails the whole call and, inside the caller's transaction, rolls it back.
     */
    private Mono<Void> syncAssociations(Long productId, ProductRequest requestModel) {
        return Mono.when(
            syncDescription(productId, requestModel.content()),
            syncImages(productId, requestModel.images()),
            syncProductVariants(productId, requestModel.productVariants())
        );
    }

    /**
     * Null or blank content deletes the product's description row. Otherwise the existing row is
     * updated in place, or a new one is inserted if none exists.
     */
    private Mono<Void> syncDescription(Long productId, String content) {
        if (!StringUtils.hasText(content)) {
            return productDescriptionRepository.deleteByProductId(productId);
        }
        return productDescriptionRepository.findByProductId(productId)
            .switchIfEmpty(Mono.defer(() -> {
                var description = ProductDescription.builder()
                    .productId(productId)
                    .content(content)
                    .build();
                // Ending the insert branch with an empty Mono keeps the flatMap below from also
                // running on the row that was just created.
                return productDescriptionRepository.save(description)
                    .then(Mono.empty());
            }))
            .flatMap(existing -> {
                existing.setContent(content);
                return productDescriptionRepository.save(existing).then();
            });
    }

    /**
     * Uses replace-all: every existing image row for the product is deleted, then the non-blank
     * URLs are inserted with their position as sortOrder. For example ["a", "", "b"] stores a with
     * order 0 and b with order 1.
     */
    private Mono<Void> syncImages(Long productId, List<String> payloads) {
        var sanitized = payloads == null ? List.<String>of() : payloads;
        var filtered = sanitized.stream()
            .filter(StringUtils::hasText)
            .toList();
        // The delete must finish before the inserts start, otherwise the new rows could be removed
        // along with the old ones.
        return productImageRepository.deleteByProductId(productId)
            .thenMany(productImageRepository.saveAll(Flux.fromIterable(
                IntStream.range(0, filtered.size())
                    .mapToObj(i -> ProductImage.builder()
                        .productId(productId)
                        .imageUrl(filtered.get(i))
                        .sortOrder(i)
                        .build())
                    .toList()
            )))
            .then();
    }

    /**
     * Reconciles variants by id. A payload without an id creates a new variant, and a payload id
     * among the product's current variants updates that variant. An id not found there, or one
     * repeated, fails with BadRequestException. Stored variants not referenced are archived, not
     * deleted. For example, with stored ids {1, 2, 3} and payloads [{id: 1}, {id: null}], variant
     * 1 is updated, one is inserted, and 2 and 3 become ARCHIVED.
     */
    private Mono<Void> syncProductVariants(Long productId,
        List<ProductVariantPayload> payloads) {

        var sanitized = payloads == null ? List.<ProductVariantPayload>of() : payloads;
        return productVariantRepository.findByProductId(productId)
            .collectList()
            .flatMap(existingVariants -> {
                var existingById = existingVariants.stream()
                    .filter(sku -> sku.getId() != null)
                    .collect(Collectors.toMap(ProductVariant::getId, sku -> sku));

                var toPersist = new ArrayList<ProductVariant>();
                var retainedIds = new HashSet<Long>();

                for (var payload : sanitized) {
                    var payloadId = payload.id();
                    if (payloadId == null) {
                        var sku = applyVariantPayload(productId, payload, new ProductVariant());
                        toPersist.add(sku);
                        continue;
                    }
                    var existing = existingById.get(payloadId);
                    // Lookup is limited to this product's variants, so an id belonging to another
                    // product is rejected here rather than being reassigned.
                    if (existing == null) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.product.variantNotBelongToProduct",
                            new Object[] {payloadId, productId}, "Variant not belong to product"
                        ));
                    }
                    // Set.add returns false for an id already seen, which catches a payload that
                    // lists the same variant twice.
                    if (!retainedIds.add(payloadId)) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.product.duplicatedVariantId",
                            new Object[] {payloadId}, "Duplicated variant id"
                        ));
                    }
                    toPersist.add(applyVariantPayload(productId, payload, existing));
                }

                // Computed after the loop so every retained id is known; new variants have no id
                // yet and are never candidates.
                var idsToArchive = existingById.keySet().stream()
                    .filter(id -> !retainedIds.contains(id))
                    .toList();

                // Saves run before archiving; the empty-list checks avoid issuing repository calls
                // with nothing to do.
                var persistMono = toPersist.isEmpty()
                    ? Mono.<Void>empty()
                    : productVariantRepository.saveAll(toPersist).then();

                var archiveMono = idsToArchive.isEmpty()
                    ? Mono.<Void>empty()
                    : updateVariantStatus(ProductVariant.ProductVariantStatus.ARCHIVED,
                    idsToArchive).then();

                return persistMono.then(archiveMono);
            });
    }

    /**
     * Issues a single UPDATE setting status on all rows whose id is in the collection, emitting
     * the affected row count. An empty or null collection returns an empty Mono without touching
     * the database.
     */
    private Mono<Long> updateVariantStatus(ProductVariant.ProductVariantStatus status,
        Collection<Long> ids) {

        if (CollectionUtils.isEmpty(ids)) {
            return Mono.empty();
        }

        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("id").in(ids)))
            .apply(Update.update("status", status));
    }

    /**
     * Copies a payload onto either a fresh or a stored variant and returns the same instance.
     * Absent trackInventory becomes false, absent stock 0 and absent status DRAFT. Every other
     * field is assigned as given, so a null in the payload clears a stored value such as skuCode.
     */
    private ProductVariant applyVariantPayload(Long productId,
        ProductVariantPayload payload, ProductVariant target) {

        target.setProductId(productId);
        SpecValues specValues = Optional.ofNullable(payload.specValues())
            .map(SpecValuePayload::to)
            .map(SpecValues::create)
            .orElse(null);
        target.setSpecValues(specValues);
        target.setPrice(payload.price());
        target.setOriginalPrice(payload.originalPrice());
        target.setTrackInventory(payload.trackInventory() != null ? payload.trackInventory() : Boolean.FALSE);
        target.setStock(payload.stock() != null ? payload.stock() : 0);
        target.setSkuCode(payload.skuCode());
        target.setBarcode(payload.barcode());
        target.setIsShippingRequired(payload.shippingRequired());
        target.setWeightG(payload.weightG());
        target.setLengthMm(payload.lengthMm());
        target.setWidthMm(payload.widthMm());
        target.setHeightMm(payload.heightMm());
        target.setImageUrl(payload.imageUrl());
        target.setStatus(payload.status() != null ? payload.status()
            : ProductVariant.ProductVariantStatus.DRAFT);
        return target;
    }

    /**
     * collectList emits a list even when no variants are found, so the product is always saved
     * again, with all four price bounds null when nothing has a price.
     */
    private Mono<Product> updatePriceRange(Product product) {
        return productVariantRepository.findByProductId(product.getId())
            .collectList()
            .flatMap(variants -> {
                var summary = summarizePricing(variants);
                product.setMinPrice(summary.minPrice());
                product.setMaxPrice(summary.maxPrice());
                product.setMinOriginalPrice(summary.minOriginalPrice());
                product.setMaxOriginalPrice(summary.maxOriginalPrice());
                return productRepository.save(product);
            });
    }

    /**
     * Each bound ignores null prices; for prices [10.00, null, 5.50] the min is 5.50 and the max
     * 10.00. A list with no non-null value yields null for that bound. BigDecimal's natural order
     * compares by value, so 5.0 and 5.00 rank equal.
     */
    private PriceSummary summarizePricing(List<ProductVariant> variants) {
        var minPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);

        var maxPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        var minOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);

        var maxOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        return new PriceSummary(minPrice, maxPrice, minOriginalPrice, maxOriginalPrice);
    }

    /**
     * A null category id skips the lookup; otherwise a missing category fails with
     * BadRequestException instead of letting the save proceed.
     */
    private Mono<Void> ensureCategoryExists(Long categoryId) {
        if (categoryId == null) {
            return Mono.empty();
        }

        return productCategoryRepository.existsById(categoryId)
            .flatMap(exists -> exists
                ? Mono.<Void>empty()
                : Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.product.categoryNotFound", null, "Category not found"
            )));
    }

    /**
     * Throws synchronously on the first rule broken, in the order written, so a request missing
     * both title and status reports only the title. A category id of 0 or below is rejected before
     * any database lookup.
     */
    private void validateRequest(ProductRequest requestModel) {
        if (requestModel == null) {
            throw new BadRequestException("problemDetail.ecommerce.product.requestBodyRequired",
                null, "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.title())) {
            throw new BadRequestException("problemDetail.ecommerce.product.titleRequired", null,
                "Title is required");
        }
        if (requestModel.productType() == null) {
            throw new BadRequestException("problemDetail.ecommerce.product.productTypeRequired",
                null, "Product type is required");
        }
        if (requestModel.status() == null) {
            throw new BadRequestException("problemDetail.ecommerce.product.statusRequired", null,
                "Status is required");
        }
        if (requestModel.categoryId() != null && requestModel.categoryId() <= 0) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.categoryIdMustBePositive",
                null, "Category id must be positive"
            );
        }
        
        // 外链商品必须要有 externalLinkUrl，且不能有 SKU
        if (requestModel.productType() == ProductType.EXTERNAL) {
            var url = requestModel.externalLinkUrl();
            if (!StringUtils.hasText(url) || 
                (!url.startsWith("http://") && !url.startsWith("https://"))) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.externalLinkUrlRequired",
                    null, "External link url is required and must start with http/https"
                );
            }
            // An empty variant list passes; only a non-empty one is rejected.
            if (requestModel.productVariants() != null 
                && !requestModel.productVariants().isEmpty()) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.externalProductShouldNotHaveSKUs",
                    null, "External product should not have SKUs"
                );
            }
        }
        // Applies to every product type; each variant is checked in order and the first one
        // without a price throws.
        if (requestModel.productVariants() != null) {
            requestModel.productVariants().forEach(variant -> {
                if (variant.price() == null) {
                    throw new BadRequestException(
                        "problemDetail.ecommerce.product.variantPriceRequired",
                        null, "Variant price is required"
                    );
                }
            });
        }
    }

    /**
     * Any value Long.parseLong rejects, including "abc" and one too large for a long, becomes a
     * BadRequestException with the invalidId key.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException("problemDetail.ecommerce.product.invalidId"
                , null , "Invalid id");
        }
    }

    /**
     * Returns the first non-blank image URL, which is the image syncImages stores with sortOrder
     * 0; ["", " ", "x"] gives "x", and a null or empty list gives null.
     */
    private String deriveCoverImageUrl(ProductRequest requestModel) {
        var images = requestModel.images();
        if (images == null || images.isEmpty()) {
            return null;
        }
        return images.stream()
            .filter(StringUtils::hasText)
            .findFirst()
            .orElse(null);
    }

    /**
     * Abstract and never instantiated; it exists only so the list response schema can name a Page
     * of ProductResponse.
     */
    private abstract static class ProductConsolePage implements Page<ProductResponse> {
    }

    /**
     * Immutable holder for the four bounds computed by summarizePricing; any of them may be null.
     */
    private static final class PriceSummary {
        private final BigDecimal minPrice;
        private final BigDecimal maxPrice;
        private final BigDecimal minOriginalPrice;
        private final BigDecimal maxOriginalPrice;

        private PriceSummary(BigDecimal minPrice, BigDecimal maxPrice, BigDecimal minOriginalPrice,
            BigDecimal maxOriginalPrice) {
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.minOriginalPrice = minOriginalPrice;
            this.maxOriginalPrice = maxOriginalPrice;
        }

        BigDecimal minPrice() {
            return minPrice;
        }

        BigDecimal maxPrice() {
            return maxPrice;
        }

        BigDecimal minOriginalPrice() {
            return minOriginalPrice;
        }

        BigDecimal maxOriginalPrice() {
            return maxOriginalPrice;
        }
    }
}
