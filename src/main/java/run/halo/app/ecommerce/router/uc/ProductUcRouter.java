/*
 * Serves a single published product by id, optionally with its published variants, its ordered
 * images and its description. endpoint() registers GET /products/{id} and appends the three
 * optional boolean query parameters through ProductDetailRequest.buildParameters, so the docs list
 * exactly what the handler binds. The handler binds the query string onto ProductDetailRequest and
 * loads the product only if its status is PUBLISHED. It runs up to three optional lookups and zips
 * them into a ProductResponse through ProductResponse.mapProduct.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;

/**
 * <p>UC router for Product management.</p>
 */
@Component
@RequiredArgsConstructor
class ProductUcRouter implements CustomEndpoint {

    private final ProductRepository productRepository;
    private final ProductVariantRepository productVariantRepository;
    private final ProductDescriptionRepository descriptionRepository;
    private final ProductImageRepository imageRepository;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "EcommerceProductUc";
        return SpringdocRouteBuilder.route()
            .GET("/products/{id}", this::getProductById,
                builder -> {
                    builder.operationId("getProductById")
                        .tag(tag)
                        .description("Get product details by ID.")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("The ID of the product.")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder().implementation(ProductResponse.class));
                    // Adds the three include flags to the same operation builder, after the path
                    // parameter declared above.
                    ProductDetailRequest.buildParameters(builder);
                }
            )
            .build();
    }

    private Mono<ServerResponse> getProductById(ServerRequest serverRequest) {
        // A non-numeric id such as abc throws NumberFormatException here, synchronously and
        // outside the reactive chain.
        long id = Long.parseLong(serverRequest.pathVariable("id"));
        // Binding fills the record from query parameters, and absent flags stay null. For example,
        // ?includeImages=true yields (null, null, true).
        Mono<ProductResponse> product = serverRequest.bind(ProductDetailRequest.class)
            .flatMap(detailRequest -> getProductById(id, detailRequest));
        return ServerResponse.ok().body(product, ProductResponse.class);
    }

    private Mono<ProductResponse> getProductById(Long id, ProductDetailRequest detailRequest) {
        // Query by example matches only on the non-null properties set on the probe. A product
        // with this id that is not PUBLISHED therefore comes back empty and turns into
        // NotFoundException.
        var condition = new Product();
        condition.setStatus(Product.ProductStatus.PUBLISHED);
        condition.setId(id);
        return productRepository.findOne(Example.of(condition))
            .switchIfEmpty(Mono.error(() ->
                new NotFoundException("problemDetail.ecommerce.product.notFound", null,
                    "Product not found")))
            .flatMap(product -> {
                // Each include flag follows the same pattern: justOrEmpty drops null, filter drops
                // false, and only true runs the query. The result is wrapped in Optional, and
                // defaultIfEmpty supplies Optional.empty() when there is no result. For example,
                // includeVariants=null runs no query and ends as List.of() in the response.
                var getVariants = Mono.justOrEmpty(detailRequest.includeVariants())
                    .filter(Boolean::booleanValue)
                    .flatMap(b -> {
                        // Only get published variants
                        var variantCondition = new ProductVariant();
                        // Restricts variants to this product and to the PUBLISHED status, so draft
                        // variants never reach the response.
                        variantCondition.setProductId(id);
                        variantCondition.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
                        return productVariantRepository.findAll(Example.of(variantCondition))
                            .collectList();
                    })
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());
                // Images come back sorted by their sort order ascending, and that order carries
                // into the response list.
                var getImages = Mono.justOrEmpty(detailRequest.includeImages())
                    .filter(Boolean::booleanValue)
                    .flatMap(b -> imageRepository.findByProductIdOrderBySortOrderAsc(id)
                        .collectList())
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());
                // The description can also be absent for a product that has none. In that case it
                // becomes Optional.empty() just as if the flag were off.
                var getContent = Mono.justOrEmpty(detailRequest.includeContent())
                    .filter(Boolean::booleanValue)
                    .flatMap(b -> descriptionRepository.findByProductId(id))
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());

                // Mono.zip completes empty if any source is empty, so the Optional wrapping above
                // is what keeps a false flag from emptying the whole response.
                return Mono.zip(getVariants, getImages, getContent).map(tuple -> {
                    Optional<List<ProductVariant>> variants = tuple.getT1();
                    Optional<List<ProductImage>> images = tuple.getT2();
                    Optional<ProductDescription> description = tuple.getT3();
                    // Parts that were skipped or not found reach mapProduct as a null description
                    // and as empty lists, never as null lists.
                    return ProductResponse.mapProduct(product,
                        description.orElse(null),
                        images.orElse(List.of()),
                        variants.orElse(List.of()));
                });
            });
    }

    /**
     * <p>Request parameters for getting product details.</p>
     *
     * @param includeVariants whether to include product variants
     * @param includeContent whether to include product content
     * @param includeImages whether to include product images
     */
    record ProductDetailRequest(
        Boolean includeVariants,
        Boolean includeContent,
        Boolean includeImages) {

        /**
         * The query parameter names must match the record component names exactly. If one side is
         * renamed, binding leaves that flag null and its lookup never runs.
         */
        static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeVariants")
                .description("Whether to include product variant details.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeContent")
                .description("Whether to include product content.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeImages")
                .description("Whether to include product images.")
                .required(false)
                .implementation(Boolean.class));
        }
    }
}
