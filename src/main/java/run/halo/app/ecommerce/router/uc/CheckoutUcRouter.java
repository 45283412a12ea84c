/*
 * Serves a checkout context kept in the caller's web session. GET returns the context enriched
 * with product and variant details. PUT applies submitted changes, recalculates the context and
 * stores it back. The session is the shared state: CheckoutService's static helpers read and write
 * the context there. Neither handler creates a context, and each expects one to be stored already.
 * Both handlers compare the contextId path variable with the stored context's id, and a missing
 * context or a different id ends in a BadRequestException.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutContextResponse;
import run.halo.app.ecommerce.model.CheckoutItemResponse;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@AllArgsConstructor
class CheckoutUcRouter implements CustomEndpoint {

    /**
     * Used by the PUT handler to recalculate a context after the submitted changes are applied.
     */
    private final CheckoutService checkoutService;

    /**
     * Used together with productRepository only by toResponse, to look up display data for each
     * checkout item.
     */
    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "EcommerceCheckoutUc";

        // Both routes share the same path template and differ only by HTTP method.
        return SpringdocRouteBuilder.route()
            .GET("/checkout/{contextId}", this::getCheckoutContext, builder ->
                builder.operationId("getCheckoutContextById")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("contextId")
                        .in(ParameterIn.PATH)
                        .description("The ID of the checkout context")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(CheckoutContextResponse.class)
                    )
            )
            .PUT("/checkout/{contextId}", this::updateCheckoutContext, builder -> {
                builder.operationId("updateCheckoutContext")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("contextId")
                        .in(ParameterIn.PATH)
                        .description("The ID of the checkout context")
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(CheckoutSubmitRequest.class))
                    .response(responseBuilder()
                        .implementation(CheckoutContextResponse.class));
            })
            .build();
    }

    /**
     * The steps run in order: read and validate the body, open the session, check the stored
     * context and its id, apply the body, calculate, save. The handler answers 204 with no body
     * once all of these complete.
     */
    private Mono<ServerResponse> updateCheckoutContext(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bodyToMono(CheckoutSubmitRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> serverRequest.session().flatMap(session -> {
                // The helper's result is tested with instanceof, so a null value and a value of
                // another type both take the "not found in session" branch.
                var checkoutContextObject =
                    CheckoutService.getCheckoutContextFromSession(session);
                if (checkoutContextObject instanceof CheckoutContext context) {
                    // Ensure the context ID matches the one in the session
                    if (!Objects.equals(context.getId(), contextId)) {
                        // The id check comes before body.apply, so a request whose id does not
                        // match leaves the stored context unchanged.
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.checkout.contextIdNotMatch", null,
                            "Checkout context ID does not match the session context."
                        ));
                    }
                    // apply changes the session's context object directly, before calculation
                    // reads it.
                    body.apply(context);
                    // The calculation result is stored on the context through doOnNext. The
                    // context is saved only after calculate completes, so the session holds the
                    // new result. If calculate completes empty, setCalculateResult is not called,
                    // but the context is still saved.
                    return checkoutService.calculate(context)
                        .doOnNext(context::setCalculateResult)
                        .then(Mono.fromRunnable(
                            () -> CheckoutService.saveCheckoutContextToSession(session, context))
                        );
                } else {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.contextNotFoundInSession", null,
                        "Checkout context not found in session."
                    ));
                }
            }))
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getCheckoutContext(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session().flatMap(session -> {
            var checkoutContext = CheckoutService.getCheckoutContextFromSession(session);
            // A missing context and an id that does not match give the same error, so the caller
            // cannot tell the two cases apart.
            if (checkoutContext != null && Objects.equals(contextId, checkoutContext.getId())) {
                var response = toResponse(checkoutContext);
                // The response body is the Mono from toResponse. The product and variant lookups
                // therefore run while the response is being written.
                return ServerResponse.ok().body(response, CheckoutContextResponse.class);
            }
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.checkout.contextNotFoundOrIdMismatch", null,
                "Checkout context not found or does not match the context ID."
            ));
        });
    }

    /**
     * Joins the session items with stored data through two batched lookups instead of one query
     * per item. For example, items with variant ids 5, 5 and 7 become the set {5, 7}, which is
     * fetched once. The product ids of the variants found are then fetched in one more query. If
     * variant 7 is not found, its item gets a null productVariant and a null product, but its
     * quantity, shipping rate and price still come from the session item. Items keep their session
     * order. An empty item list produces empty lookups and an empty items array.
     */
    private Mono<CheckoutContextResponse> toResponse(CheckoutContext checkoutContext) {
        // build product variant map
        var productVariantIds = checkoutContext.getItems()
            .stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());
        return productVariantRepository.findAllById(productVariantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap -> {
                // Product ids come only from the variants that were found, so a missing variant
                // adds no product id.
                var productIds = variantMap.values()
                    .stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                return productRepository.findAllById(productIds)
                    .collectMap(Product::getId)
                    .map(productMap -> {
                        var items = checkoutContext.getItems()
                            .stream()
                            .map(item -> {
                                var variant = variantMap.get(item.getProductVariantId());
                                // The product lookup depends on the variant, so a missing variant
                                // always means a null product as well.
                                var product = variant == null ? null : productMap.get(variant.getProductId());
                                return CheckoutItemResponse.builder()
                                    .productVariant(variant == null ? null : ProductVariantResponse.toResponse(variant))
                                    .product(product == null ? null : ProductResponse.mapProduct(product))
                                    .quantity(item.getQuantity())
                                    .selectedShippingRateId(item.getSelectedShippingRateId())
                                    .price(item.getPrice())
                                    .build();
                            })
                            .toList();
                        // Apart from the enriched items, every field is copied as-is from the
                        // session context, including the last calculation result.
                        return CheckoutContextResponse.builder()
                            .id(checkoutContext.getId())
                            .items(items)
                            .isShippingRequired(checkoutContext.getIsShippingRequired())
                            .source(checkoutContext.getSource())
                            .selectedAddressId(checkoutContext.getSelectedAddressId())
                            .userAddress(checkoutContext.getUserAddress())
                            .calculateResult(checkoutContext.getCalculateResult())
                            .build();
                    });
            });
    }
}
