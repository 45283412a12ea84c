/*
 * Exposes the signed-in user's shipping addresses as a reactive REST resource with list, get,
 * create, update and delete routes, each with its OpenAPI description. Every handler first
 * resolves the caller's customer id through currentCustomerId, which turns the current username
 * into a customer record via CustomerService. Get and delete load the address from the repository
 * and check that its customer id matches before answering. Create and update read the JSON body,
 * check it with the Spring Validator in validateBody, and then hand it to UserAddressService. Path
 * ids are parsed in parseId before any reactive work starts.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Routes are built once in endpoint and bound to the handler methods below; handlers hold no state
 * of their own beyond the injected collaborators.
 */
@Component
@RequiredArgsConstructor
class UserAddressUcRouter implements CustomEndpoint {

    /**
     * Shared OpenAPI tag so all five operations are grouped together in the generated docs.
     */
    private static final String TAG = "EcommerceUserAddressUc";

    /**
     * Used directly for reads and deletes; creates and updates go through userAddressService
     * instead.
     */
    private final UserAddressRepository userAddressRepository;

    private final CustomerService customerService;

    private final UserAddressService userAddressService;

    /**
     * Runs bean validation on request bodies in validateBody; the handlers have no other field
     * checks.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Names the API group and version that these routes are published under.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The builder lambdas only describe the operations for the docs; request handling is
        // wholly in the method references.
        return SpringdocRouteBuilder.route()
            .GET(
                "/user-addresses",
                this::listUserAddresses,
                builder -> builder.operationId("listEcommerceUserAddresses")
                    .description("List addresses of the authenticated user.")
                    .tag(TAG)
                    .response(responseBuilder()
                        .implementationArray(UserAddressResponse.class))
            )
            .GET(
                "/user-addresses/{id}",
                this::getUserAddress,
                builder -> builder.operationId("getEcommerceUserAddress")
                    .description("Get a user address by id.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("id")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementation(UserAddressResponse.class))
            )
            .POST(
                "/user-addresses",
                this::createUserAddress,
                builder -> builder.operationId("createEcommerceUserAddress")
                    .description("Create a user address for the authenticated user.")
                    .tag(TAG)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(UserAddressUpsertRequest.class))))
                    .response(responseBuilder()
                        .implementation(UserAddressResponse.class))
            )
            .PUT(
                "/user-addresses/{id}",
                this::updateUserAddress,
                builder -> builder.operationId("updateEcommerceUserAddress")
                    .description("Update a user address.")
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
                            .schema(schemaBuilder()
                                .implementation(UserAddressUpsertRequest.class))))
                    .response(responseBuilder()
                        .implementation(UserAddressResponse.class))
            )
            .DELETE(
                "/user-addresses/{id}",
                this::deleteUserAddress,
                builder -> builder.operationId("deleteEcommerceUserAddress")
                    .description("Delete a user address by id.")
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

    /**
     * Streams all of the caller's addresses, newest update first; a customer with no addresses
     * gets an empty JSON array, not a not-found error.
     */
    private Mono<ServerResponse> listUserAddresses(ServerRequest request) {
        // If no username is present, currentCustomerId completes empty, the flatMap never runs and
        // this Mono completes without building a response.
        return currentCustomerId()
            .flatMap(customerId -> {
                // The Flux is passed as the body unresolved, so rows are mapped and written as the
                // repository emits them.
                Flux<UserAddressResponse> body = userAddressRepository
                    .findAllByCustomerIdOrderByUpdatedAtDesc(customerId)
                    .map(UserAddressResponse::toResponse);
                return ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body, UserAddressResponse.class);
            });
    }

    /**
     * Returns one address only when it belongs to the caller.
     */
    private Mono<ServerResponse> getUserAddress(ServerRequest request) {
        // Parsed before subscription, so a bad id such as "abc" throws at once and no customer
        // lookup happens.
        long id = parseId(request);
        // A missing id and an id owned by someone else both end in the same not-found error, so
        // callers cannot probe which ids exist.
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                // Addresses of other customers are reported as not found
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.ecommerce.address.notFound",
                    null,
                    "User address not found")))
                .map(UserAddressResponse::toResponse)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Answers 201 with the stored address mapped to the response model.
     */
    private Mono<ServerResponse> createUserAddress(ServerRequest request) {
        // If the request has no body, bodyToMono completes empty, so validation and creation are
        // skipped and no response is produced.
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressUpsertRequest.class)
                .flatMap(body -> validateBody(body).thenReturn(body))
                .flatMap(body -> userAddressService.create(body, customerId))
                .map(UserAddressResponse::toResponse)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .bodyValue(response)));
    }

    /**
     * Ownership of the target address is left to userAddressService.update; this handler only
     * supplies the id, the validated body and the caller's customer id.
     */
    private Mono<ServerResponse> updateUserAddress(ServerRequest request) {
        long id = parseId(request);
        // The body must pass validateBody before the service is called, so an invalid request
        // never reaches the service.
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressUpsertRequest.class)
                .flatMap(body -> validateBody(body).thenReturn(body))
                .flatMap(body -> userAddressService.update(id, body, customerId))
                .flatMap(response -> ServerResponse.ok().bodyValue(response)));
    }

    /**
     * Deletes only an address owned by the caller and answers 204 with no body.
     */
    private Mono<ServerResponse> deleteUserAddress(ServerRequest request) {
        long id = parseId(request);
        // The lookup and ownership filter run before deleteById, so an id belonging to another
        // customer raises not-found and nothing is deleted.
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.ecommerce.address.notFound",
                    null,
                    "User address not found")))
                .flatMap(existing -> userAddressRepository.deleteById(id))
                .then(ServerResponse.noContent().build()));
    }

    /**
     * Returns an empty Mono on success so callers can chain thenReturn(body) and keep the original
     * object flowing.
     */
    private Mono<Void> validateBody(UserAddressUpsertRequest request) {
        // Collects every constraint violation in one pass instead of stopping at the first.
        Errors errors = validator.validateObject(request);
        if (errors.hasErrors()) {
            // Carries the whole Errors object so the error response can list each failing field.
            return Mono.error(new RequestBodyValidationException(errors));
        }
        return Mono.empty();
    }

    /**
     * Throws synchronously instead of returning an error Mono, because it runs before any reactive
     * chain is built.
     */
    private long parseId(ServerRequest request) {
        try {
            // Long.parseLong rejects both non-numeric text and values past Long.MAX_VALUE, for
            // example "9223372036854775808", and both become the same bad-request error.
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException(
                "problemDetail.ecommerce.address.invalidId",
                null,
                "Invalid user address id");
        }
    }

    /**
     * Maps the username to a customer id, creating the customer record if ensureCustomerByUserId
     * needs to, so first-time users can use these endpoints at once.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
