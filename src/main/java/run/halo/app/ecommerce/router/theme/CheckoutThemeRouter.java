/*
 * Serves the storefront checkout flow over WebFlux functional routes: it prepares a checkout
 * context from a posted form, renders the checkout page for that context, turns the context into
 * an order on submit, and shows a success page. The CheckoutContext is kept in the web session
 * between requests. Prepare stores it there. Render and submit read it back, and they redirect to
 * /shop/cart when it is absent or its id differs from the path. Submission runs only after a
 * cached license check passes; it then re-prices the context, requires a signed-in customer,
 * creates the order, clears the context and redirects to the order's payments page. Every route is
 * wrapped by the shop-disabled filter from ShopService.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static run.halo.app.ecommerce.service.CheckoutService.saveCheckoutContextToSession;
import static run.halo.app.ecommerce.util.SecurityUtils.currentUsername;
import static run.halo.app.ecommerce.util.SecurityUtils.isAuthenticated;
import static run.halo.app.license.CheckLicense.hasLicensedMono;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Slf4j
@Component
@AllArgsConstructor
class CheckoutThemeRouter {

    private final CheckoutService checkoutService;
    private final OrderService orderService;
    private final Validator validator;
    private final CustomerService customerService;
    private final UserAddressRepository userAddressRepository;
    private final SalesChannelResolver salesChannelResolver;
    private final PaymentMethodService paymentMethodService;
    private final UserAddressService userAddressService;
    private final ShopService shopService;

    /**
     * Declares all four routes in one builder. The springdoc callbacks only describe each
     * operation for the generated API documentation.
     */
    @Bean
    RouterFunction<ServerResponse> checkoutThemeRouters() {
        // Shared documentation tag for the two page-rendering GET routes; the two POST routes are
        // tagged "Shop" instead.
        var tag = "ShopTemplate";
        // an internal wrapper.
        record CheckoutRenderModel(CheckoutContext context,
                                   List<PaymentMethodResponse> paymentMethods) {
        }
        // The literal /shop/checkout/success route is registered before
        // /shop/checkout/{contextId}. Routes are matched in declaration order, so swapping them
        // would let the template route capture "success" as a context id.
        return SpringdocRouteBuilder.route()
            .GET("/shop/checkout/success",
                serverRequest -> ServerResponse.ok().render("shop/checkout-success"),
                builder -> builder.operationId("RenderCheckoutSuccessPage")
                    .tag(tag)
                    .response(responseBuilder().implementation(Void.class))
            )
            .GET("/shop/checkout/{contextId}",
                this::renderCheckoutPage,
                builder -> builder.operationId("RenderCheckoutPage")
                    .tag(tag)
                    .description("Render the checkout page.")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder().implementation(CheckoutRenderModel.class)))
            .POST("/shop/checkout/prepare",
                this::prepareCheckout,
                builder -> builder.operationId("PrepareCheckout")
                    .tag("Shop")
                    .description("Prepare the checkout data.")
                    .requestBody(
                        requestBodyBuilder().content(
                            contentBuilder().mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                                .schema(
                                    schemaBuilder().implementation(PrepareCheckoutRequest.class))
                        ))
            )
            .POST("/shop/checkout/{contextId}/submit",
                (ServerRequest serverRequest) -> {
                    // Turns a false or empty license answer into a BadRequestException and drops
                    // the boolean, so only completion or an error comes out.
                    var checkLicense = this.checkLicense.filter(Boolean::booleanValue)
                        .switchIfEmpty(Mono.error(
                            () -> new BadRequestException("problemDetail.ecommerce.license.notActivated",
                                null,
                                "Halo 商业版授权未激活，无法使用此功能。请尝试联系管理员。"))
                        ).then();
                    // The submit pipeline is only assembled here. then(submit) subscribes to it
                    // after the license check completes, so an unlicensed request never binds the
                    // form or creates an order.
                    var submit = submitCheckout(serverRequest);
                    return checkLicense.then(submit);
                },
                builder -> builder.operationId("SubmitCheckout")
                    .tag("Shop")
                    .description("Submit the checkout and create an order.")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(
                        requestBodyBuilder().content(
                            contentBuilder().mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                                .schema(
                                    schemaBuilder().implementation(CheckoutSubmitRequest.class))
                        )))
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Handles the checkout form post, strictly in sequence: bind and validate the form, load the
     * session context, re-check the price, resolve the customer, create the order, clear the
     * context, then redirect. A failed validation ends in RequestBodyValidationException before
     * the session is read.
     */
    private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bind(CheckoutSubmitRequest.class)
            .flatMap(form -> {
                var errors = validator.validateObject(form);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(form);
            })
            .flatMap(form -> serverRequest.session()
                .flatMap(session -> {
                    // A missing context, or one whose id differs from the path (e.g. path
                    // /shop/checkout/abc/submit while the session holds context xyz), sends the
                    // shopper back to the cart with a 302 rather than an error.
                    var checkoutContext =
                        CheckoutService.getCheckoutContextFromSession(session);
                    if (checkoutContext == null
                        || !Objects.equals(contextId, checkoutContext.getId())) {
                        // redirect to the cart page
                        return ServerResponse.status(HttpStatus.FOUND)
                            .location(URI.create("/shop/cart"))
                            .build();
                    }
                    // set the selected address id and customer notes to the context
                    checkoutContext.setSelectedAddressId(form.selectedAddressId());
                    // The form values are written onto the session's context object before pricing
                    // and order creation, so createOrder receives them together with the rest of
                    // the context.
                    checkoutContext.setCustomerNotes(form.customerNotes());

                    // The price check runs first, so a changed total aborts with an error before
                    // any customer is ensured or any order is created. Because of then, the
                    // check's empty completion is replaced by resolveCustomer's result.
                    return checkIfPriceChanged(checkoutContext)
                        .then(resolveCustomer())
                        .flatMap(customer -> orderService.createOrder(customer.getId(),
                                checkoutContext)
                            .doOnNext(orderCreateResponse -> {
                                if (log.isDebugEnabled()) {
                                    log.debug("Created order: {}", orderCreateResponse);
                                }
                            })
                            // clean up the session
                            .flatMap(orderCreateResponse -> checkoutService
                                .cleanUpContext(serverRequest.exchange(), checkoutContext)
                                .thenReturn(orderCreateResponse)
                            )
                            .flatMap(orderCreateResponse -> {
                                // Reached only after cleanUpContext's Mono completes. The order
                                // code fills the {orderCode} template variable, and build()
                                // expands and URI-encodes it into the payments page path.
                                URI location = UriComponentsBuilder.fromPath(
                                        "/shop/order/{orderCode}/payments")
                                    .build(orderCreateResponse.order().orderCode());
                                return ServerResponse.status(HttpStatus.FOUND)
                                    .location(location)
                                    .build();
                            })
                        );
                })
            );
    }

    /**
     * Recalculates the context with CheckoutService and compares the fresh result with the one
     * stored on the context, using equals. A differing result, or a calculation that emits
     * nothing, becomes a priceChanged BadRequestException. A match completes empty so the caller
     * can chain with then.
     */
    private Mono<Void> checkIfPriceChanged(CheckoutContext checkoutContext) {
        return checkoutService.calculate(checkoutContext)
            .filter(calculateResult -> Objects.equals(calculateResult,
                checkoutContext.getCalculateResult()))
            .switchIfEmpty(
                Mono.error(new BadRequestException("problemDetail.ecommerce.checkout.priceChanged",
                    null,
                    "The price has changed, please review your order before submitting."))
            )
            .then();
    }

    /**
     * Requires an authenticated user. If isAuthenticated yields false or nothing, or no username
     * or customer is produced, the chain is empty and ends in an authenticationRequired error.
     * Otherwise ensureCustomerByUserId supplies the customer for the current username.
     */
    private Mono<Customer> resolveCustomer() {
        return isAuthenticated().filter(Boolean::booleanValue)
            .flatMap(
                ignore -> currentUsername().flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(
                Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.authenticationRequired", null,
                    "Customer must be authenticated to submit checkout."))
            );
    }

    /**
     * Renders the checkout template for the session's context, with the same cart redirect as
     * submission when the context is absent or has another id. The public payment methods for the
     * context's sales channel are collected into a list, which gives the context and
     * paymentMethods model that CheckoutRenderModel documents.
     */
    private Mono<ServerResponse> renderCheckoutPage(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session()
            .flatMap(session -> {
                var checkoutContext =
                    CheckoutService.getCheckoutContextFromSession(session);
                if (checkoutContext == null
                    || !Objects.equals(contextId, checkoutContext.getId())) {
                    // redirect to the cart page
                    return ServerResponse.status(HttpStatus.FOUND)
                        .location(URI.create("/shop/cart"))
                        .build();
                }
                return paymentMethodService.listBySalesChannelPublic(
                        checkoutContext.getSalesChannelId(), serverRequest.exchange())
                    .collectList()
                    .flatMap(paymentMethods -> ServerResponse.ok()
                        .render("shop/checkout",
                            Map.of("context", checkoutContext,
                                "paymentMethods", paymentMethods)));
            });
    }

    /**
     * Binds the urlencoded form and runs both the injected validator and the form's own validator
     * first. If the sales channel cannot be resolved, the request errors before any context is
     * created. Guests are allowed: their customer id is null. The sales channel id is set on the
     * new context before it is saved to the session, and the response then redirects to
     * /shop/checkout/{id}.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
        return BindUtils.bindAndValidate(PrepareCheckoutRequest.class,
                webDataBinder -> webDataBinder.addValidators(validator,
                    PrepareCheckoutRequest.PrepareCheckoutFormValidator.INSTANCE),
                serverRequest.exchange())
            .flatMap(request -> salesChannelResolver.resolve(serverRequest.exchange())
                .switchIfEmpty(Mono.error(
                    () -> new BadRequestException("problemDetail.ecommerce.checkout.cannotResolveSalesChannel", null,
                        "Cannot resolve sales channel from the request. Please ensure that the request contains valid sales channel information.")
                ))
                .flatMap(salesChannel -> resolveAuthenticatedCustomerId()
                    .flatMap(optionalCustomerId -> checkoutService.createContext(
                        optionalCustomerId.orElse(null), request))
                    .doOnNext(context -> context.setSalesChannelId(salesChannel.getId()))
                )
            )
            .flatMap(context -> serverRequest.session()
                .doOnNext(session -> saveCheckoutContextToSession(session, context))
                .thenReturn(context)
            )
            .flatMap(context -> ServerResponse.status(HttpStatus.FOUND)
                .location(URI.create("/shop/checkout/" + context.getId()))
                .build());
    }

    /**
     * Wraps the id in Optional because a Mono cannot emit null; an empty Optional marks a guest.
     * Unlike resolveCustomer, a missing user or customer never errors here.
     */
    private Mono<Optional<Long>> resolveAuthenticatedCustomerId() {
        return isAuthenticated().filter(Boolean::booleanValue)
            .flatMap(ignore -> currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .map(Customer::getId)
                .map(Optional::of)
            )
            .defaultIfEmpty(Optional.empty());
    }

    /**
     * Caches the license answer per router instance. A true result is reused for one minute. A
     * false result or an error is not cached, so the next request asks again. An empty result is
     * cached for one minute and is still rejected by the filter at the call site.
     */
    private final Mono<Boolean> checkLicense = hasLicensedMono("product-halo-commercial")
        .cache(licensed -> {
                if (licensed) {
                    return Duration.ofMinutes(1);
                }
                return Duration.ZERO;
            }, t -> Duration.ZERO,
            () -> Duration.ofMinutes(1));

}
