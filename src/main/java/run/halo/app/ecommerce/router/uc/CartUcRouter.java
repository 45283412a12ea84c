/*
 * Exposes the signed-in user's shopping cart over HTTP, with routes to list the items, add one,
 * change one, remove one and empty the cart. Each handler first resolves the caller's customer id
 * through currentCustomerId. It then hands that id to CartService, along with any item id from the
 * path and any request body. Create and update bodies are checked with the Spring Validator before
 * the service sees them, so an invalid body ends the request with a
 * RequestBodyValidationException. The springdoc builders in endpoint() only describe the routes
 * for the generated OpenAPI document. They do not change how a request is handled.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * A Spring bean whose three final collaborators arrive through the Lombok-generated all-arguments
 * constructor.
 */
@Component
@AllArgsConstructor
class CartUcRouter implements CustomEndpoint {

    /**
     * One OpenAPI tag groups all five cart operations in the generated documentation.
     */
    private static final String TAG = "EcommerceCartUc";

    private final CartService cartService;

    private final Validator validator;

    private final CustomerService customerService;

    @Override
    public GroupVersion groupVersion() {
        // Declares the API group and version these cart routes belong to, the same string the
        // other user-center routers in this package use.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Both DELETE routes are kept apart only by their path templates: "/cart-items/{id}"
        // removes one item and "/cart-items" clears all of them.
        return SpringdocRouteBuilder.route()
            .GET("/cart-items", this::listCartItems,
                builder -> builder.operationId("listEcommerceCartItems")
                    .description("List cart items for the authenticated user.")
                    .tag(TAG)
                    .response(responseBuilder()
                        .implementationArray(CartItemResponse.class)
                    )
            )
            .POST("/cart-items", this::createCartItem, builder ->
                builder.operationId("createEcommerceCartItem")
                    .description("Add a new item to the authenticated user's cart.")
                    .tag(TAG)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(CartItemCreateRequest.class)
                            )
                        )
                    )
                    .response(responseBuilder()
                        .implementation(CartItemResponse.class)
                    )
            )
            .PUT("/cart-items/{id}", this::updateCartItem, builder ->
                builder.operationId("updateEcommerceCartItem")
                    .description("Update an existing cart item quantity.")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("id")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(Long.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(CartItemUpdateRequest.class)
                            )
                        )
                    )
                    .response(responseBuilder()
                        .implementation(CartItemResponse.class)
                    )
            )
            .DELETE("/cart-items/{id}", this::deleteCartItem,
                builder -> builder.operationId("deleteEcommerceCartItem")
                    .description("Remove a cart item by id.")
                    .tag(TAG)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .implementation(Void.class)
                    )
            )
            .DELETE("/cart-items", this::clearCartItems,
                builder -> builder.operationId("clearEcommerceCartItems")
                    .description("Clear all cart items for the authenticated user.")
                    .tag(TAG)
                    .response(responseBuilder()
                        .implementation(Void.class)
                    )
            )
            .build();
    }

    /**
     * If currentCustomerId completes empty, the flatMap never runs and this handler builds no
     * response.
     */
    private Mono<ServerResponse> listCartItems(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> {
                // The service result goes to body() as a publisher of CartItemResponse, so Spring
                // serializes the items as a JSON array while writing, without collecting them
                // here.
                var body = cartService.listCartItems(customerId);
                return ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body, CartItemResponse.class);
            });
    }

    /**
     * The steps run in order: resolve the customer, read the JSON body, validate it, then call the
     * service. A body that fails validation never reaches createCartItem.
     */
    private Mono<ServerResponse> createCartItem(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(CartItemCreateRequest.class)
                .flatMap(form -> {
                    // validateObject collects every constraint violation into an Errors object,
                    // and any single error rejects the whole request.
                    var errors = validator.validateObject(form);
                    if (errors.hasErrors()) {
                        return Mono.error(new RequestBodyValidationException(errors));
                    }
                    return Mono.just(form);
                })
                .flatMap(
                    createRequest -> cartService.createCartItem(customerId, createRequest)))
            .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response)
            );
    }

    private Mono<ServerResponse> updateCartItem(ServerRequest request) {
        // The id is parsed as soon as the handler is called, before anything subscribes. A path
        // such as "/cart-items/abc" therefore fails with BadRequestException before the customer
        // is looked up or the body is read.
        var id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(CartItemUpdateRequest.class)
                .flatMap(form -> {
                    var errors = validator.validateObject(form);
                    if (errors.hasErrors()) {
                        return Mono.error(new RequestBodyValidationException(errors));
                    }
                    return Mono.just(form);
                })
                .flatMap(form -> cartService.updateCartItem(id, customerId, form))
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    private Mono<ServerResponse> deleteCartItem(ServerRequest request) {
        // As in update, a malformed id fails here, before any reactive work starts.
        var id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> cartService.deleteCartItem(id, customerId)
                .then(ServerResponse.noContent().build()));
    }

    private Mono<ServerResponse> clearCartItems(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> cartService.clearCartItems(customerId)
                .then(ServerResponse.noContent().build()));
    }

    /**
     * Long.parseLong throws NumberFormatException for text such as "12x", for an empty segment, or
     * for a number above Long.MAX_VALUE. Each of these is rethrown as a BadRequestException
     * carrying a problem-detail message key.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.invalidCartItemId", null,
                "Invalid cart item id"
            );
        }
    }

    /**
     * The chain is username from the security context, then ensureCustomerByUserId, then the
     * customer's id. If there is no username, the result is an empty Mono.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
