/*
 * Serves the storefront product pages. /shop redirects to the listing; the listing renders a
 * filtered, paged product query beside the category tree; two detail routes find a published
 * product by numeric id or by handle. Both detail routes share one renderer, which redirects
 * external products to their link and otherwise zips the product's published variants, images and
 * description into a ProductResponse. Model values go to the templates as unresolved Mono and Flux
 * publishers, which WebFlux view rendering resolves before the template runs. All routes pass
 * through ShopService's shop-disabled filter.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.CorePublisher;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.service.ProductUcService.ProductUcQuery;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;

@AllArgsConstructor
@Component
class ProductThemeRouter {

    private final ProductRepository productRepository;

    private final ProductCategoryService productCategoryService;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductImageRepository imageRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductUcService productUcService;

    private final ShopService shopService;

    private final Validator validator;

    /**
     * Route declarations plus springdoc metadata. The two local records are used only as
     * documented response schemas that match the template model keys.
     */
    @Bean
    RouterFunction<ServerResponse> productThemeRouters() {
        // an internal wrapper.
        record ProductDetailRenderModel(ProductResponse product) {
        }
        record ProductListRenderModel(List<ProductCategoryResponse> categoryTree,
                                      Page<ProductResponse> productPage) {
        }
        var tag = "ShopTemplate";
        // The {id:\\d+} pattern limits the id route to digit strings, so /shop/product/abc does
        // not match it. Handles use the separate /shop/products/{handle} path, which does not
        // clash with the exact /shop/products listing path.
        return SpringdocRouteBuilder.route()
            .GET("/shop", this::renderShopHomePage,
                builder -> builder.operationId("renderShopHomePage")
                    .tag(tag)
                    .description(
                        "Render the shop home page. Currently, we are redirecting to the "
                            + "product listing page.")
                    .response(responseBuilder().responseCode(String.valueOf(HttpStatus.FOUND.value()))
                        .description("Redirect to /shop/products")
                    )
            )
            .GET("/shop/products", this::renderProductPage,
                builder -> {
                    builder.operationId("RenderProductListPage")
                        .tag(tag)
                        .response(responseBuilder().implementation(ProductListRenderModel.class)
                        );
                    // Adds the paging and query parameters to the listing operation's
                    // documentation; they describe what renderProductPage binds from the query
                    // string.
                    PageableUtils.buildParameters(builder);
                    ProductUcQuery.buildParameters(builder);
                }
            )
            .GET("/shop/product/{id:\\d+}",
                this::renderProductDetailById,
                builder -> builder.operationId("RenderProductDetailPage")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Product ID")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder().implementation(ProductDetailRenderModel.class)))
            .GET("/shop/products/{handle}",
                this::renderProductDetailByHandle,
                builder -> builder.operationId("RenderProductDetailPageByHandle")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("handle")
                        .description("Product Handle")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder().implementation(ProductDetailRenderModel.class)))
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Always answers with a 302 to the listing; there is no separate home template.
     */
    private Mono<ServerResponse> renderShopHomePage(ServerRequest serverRequest) {
        return ServerResponse.status(HttpStatus.FOUND)
            .location(URI.create("/shop/products"))
            .build();
    }

    /**
     * Binds the query parameters into a ProductUcQuery and rejects invalid ones with
     * RequestBodyValidationException before any product query is built.
     */
    private Mono<ServerResponse> renderProductPage(ServerRequest serverRequest) {
        return serverRequest.bind(ProductUcService.ProductUcQuery.class)
            .flatMap(productUcQuery -> {
                var errors = validator.validateObject(productUcQuery);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(productUcQuery);
            })
            .flatMap(query -> {
                // Resolves paging from the exchange, passing an id-descending Sort into the
                // resolution.
                var pageRequest =
                    PageableUtils.resolvePageable(serverRequest.exchange(),
                        Sort.by("id").descending());
                // Neither the product page nor the category tree is subscribed here. Both go into
                // the model as publishers and are resolved when the view renders, with the Flux
                // becoming a list as ProductListRenderModel shows.
                Mono<Page<ProductResponse>> productPage =
                    productUcService.query(query, pageRequest);
                // fetch product category tree
                Flux<ProductCategoryResponse> categoryTree =
                    productCategoryService.listTree();
                // The explicit type arguments let a Mono and a Flux share one map value type.
                var model =
                    Map.<String, CorePublisher<? extends Object>>of("categoryTree", categoryTree,
                        "productPage", productPage);
                return ServerResponse.ok()
                    .render("shop/products", model);
            });
    }

    private Mono<ServerResponse> renderProductDetailById(ServerRequest serverRequest) {
        // The route pattern admits only digits, so parsing never meets letters. A digit string
        // beyond the long range, such as twenty nines, still throws NumberFormatException.
        var productId = Long.valueOf(serverRequest.pathVariable("id"));
        // A product with any status other than PUBLISHED counts as absent and gets a 404, the same
        // as an unknown id.
        return productRepository.findOneByIdAndStatus(productId, Product.ProductStatus.PUBLISHED)
            .<ServerResponse>flatMap(this::renderProductDetail)
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    /**
     * Same lookup as by id, keyed on the handle instead; an unpublished or unknown handle gives a
     * 404.
     */
    private Mono<ServerResponse> renderProductDetailByHandle(ServerRequest serverRequest) {
        var handle = serverRequest.pathVariable("handle");
        return productRepository.findOneByHandleAndStatus(handle, Product.ProductStatus.PUBLISHED)
            .<ServerResponse>flatMap(this::renderProductDetail)
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    /**
     * Starts three independent lookups and combines them with zip, which waits for all three. Only
     * published variants are kept, and images come sorted by sortOrder ascending.
     */
    private Mono<ProductResponse> fetchProductDetail(Product product) {
        Long productId = product.getId();
        Mono<List<ProductVariant>> findVariants = productVariantRepository.findAllByProductIdAndStatus(
            productId, ProductVariant.ProductVariantStatus.PUBLISHED).collectList();
        // fetch images
        Mono<List<ProductImage>> findImages =
            imageRepository.findByProductIdOrderBySortOrderAsc(productId).collectList();
        // fetch content
        Mono<Optional<ProductDescription>> findContent =
            descriptionRepository.findByProductId(productId)
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty());

        // The description is wrapped in Optional because zip completes empty when any source is
        // empty. Without the wrapper, a product that lacks a description would produce no
        // ProductResponse at all.
        return Mono.zip(findVariants, findImages, findContent)
            .map(t3 -> {
                List<ProductVariant> variants = t3.getT1();
                List<ProductImage> images = t3.getT2();
                // A missing description reaches mapProduct as null.
                ProductDescription description = t3.getT3().orElse(null);
                return ProductResponse.mapProduct(product, description, images, variants);
            });
    }

    /**
     * External products never render locally. They answer with a 302 to their stored external link
     * URL and skip the detail queries.
     */
    private Mono<? extends ServerResponse> renderProductDetail(Product product) {
        if (Product.ProductType.EXTERNAL.equals(product.getProductType())) {
            return ServerResponse.status(HttpStatus.FOUND)
                .location(URI.create(product.getExternalLinkUrl()))
                .build();
        }
        // getProduct is not subscribed here; the view resolves it into the product model entry
        // before rendering.
        Mono<ProductResponse> getProduct = fetchProductDetail(product);
        var model = Map.of("product", getProduct);
        return ServerResponse.ok()
            .render("shop/product", model);
    }
}
