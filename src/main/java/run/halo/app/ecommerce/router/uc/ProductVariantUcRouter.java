/*
 * Lists the published variants of a published product as a JSON array at GET
 * /products/{productId}/variants. The handler parses the id and looks up the product with status
 * PUBLISHED. Only when that product is found does it stream the product's PUBLISHED variants, each
 * mapped through ProductVariantResponse.toResponse.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class ProductVariantUcRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceProductVariantUc";

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The response is documented as an array because the handler streams zero or more
        // variants.
        return SpringdocRouteBuilder.route()
            .GET("/products/{productId}/variants", this::listProductVariants,
                builder -> builder.operationId("listEcommerceProductVariants")
                    .description("List all product variants for a given product.")
                    .tag(TAG)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("productId")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(ProductVariantResponse.class)
                    )
            )
            .build();
    }

    private Mono<ServerResponse> listProductVariants(ServerRequest request) {
        // Parsing runs before any Mono is built, so a bad id fails the handler immediately instead
        // of inside the stream.
        long productId = parseProductId(request);
        // flatMapMany runs only when the product is found. An unknown or unpublished product
        // yields an empty Flux, which is written as a 200 response with an empty JSON array rather
        // than a 404.
        var body = productRepository.findOneByIdAndStatus(productId, Product.ProductStatus.PUBLISHED)
            .flatMapMany(product -> productVariantRepository.findAllByProductIdAndStatus(productId,
                ProductVariant.ProductVariantStatus.PUBLISHED))
            .map(ProductVariantResponse::toResponse);
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(body, ProductVariantResponse.class);
    }

    /**
     * Converts an unparseable id, such as 12a or a value beyond Long.MAX_VALUE, into a
     * BadRequestException carrying the invalidId message key.
     */
    private long parseProductId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("productId"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException("problemDetail.ecommerce.product.invalidId", null,
                "Invalid product id");
        }
    }
}
