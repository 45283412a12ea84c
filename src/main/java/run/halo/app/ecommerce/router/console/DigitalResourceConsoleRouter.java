/*
 * Handles the admin routes for digital resources: listing all, listing by product variant,
 * fetching, creating, updating and deleting, each parsing path IDs or decoding a JSON body and
 * delegating to DigitalResourceService. Lists are gathered into a single JSON array before
 * writing; a lookup that finds nothing maps to 404, creation answers 201 and deletion 204.
 * endpoint() binds each path to its handler together with the OpenAPI metadata springdoc
 * publishes.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;
import run.halo.app.ecommerce.service.DigitalResourceService;
import run.halo.app.extension.GroupVersion;

/**
 * Digital resource console routes for Admin operations.
 *
 * <p>Provides CRUD endpoints for digital resource management.</p>
 *
 * <p>Endpoints:</p>
 * <ul>
 *   <li>{@code GET /digital-resources} - List all digital resources</li>
 *   <li>{@code GET /digital-resources/{id}} - Get a digital resource by ID</li>
 *   <li>{@code GET /product-variants/{productVariantId}/digital-resources} - List by variant</li>
 *   <li>{@code POST /digital-resources} - Create a digital resource</li>
 *   <li>{@code PUT /digital-resources/{id}} - Update a digital resource</li>
 *   <li>{@code DELETE /digital-resources/{id}} - Delete a digital resource</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
class DigitalResourceConsoleRouter implements CustomEndpoint {

    /**
     * Groups every digital resource operation under one tag in the generated OpenAPI document.
     */
    private static final String TAG = "EcommerceDigitalResourceConsole";

    private final DigitalResourceService digitalResourceService;

    @Override
    public GroupVersion groupVersion() {
        // Same group and version string as the CDK console router, so both sets of routes belong
        // to one console API group.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // GET, PUT and DELETE share the /digital-resources/{id} path and are told apart only by
        // HTTP method; the variant listing lives under a separate prefix.
        return SpringdocRouteBuilder.route()
            .GET("/digital-resources", this::listDigitalResources, builder -> builder
                .operationId("listDigitalResources")
                .tag(TAG)
                .description("List all digital resources")
                .response(responseBuilder()
                    .implementationArray(DigitalResourceResponse.class))
            )
            .GET("/digital-resources/{id}", this::getDigitalResource, builder -> builder
                .operationId("getDigitalResource")
                .tag(TAG)
                .description("Get a digital resource by ID")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(DigitalResourceResponse.class))
            )
            .GET("/product-variants/{productVariantId}/digital-resources",
                this::listDigitalResourcesByVariant, builder -> builder
                    .operationId("listDigitalResourcesByProductVariant")
                    .tag(TAG)
                    .description("List digital resources by product variant ID")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("productVariantId")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(DigitalResourceResponse.class))
            )
            .POST("/digital-resources", this::createDigitalResource, builder -> builder
                .operationId("createDigitalResource")
                .tag(TAG)
                .description("Create a new digital resource")
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .implementation(DigitalResourceRequest.class))
                .response(responseBuilder()
                    .responseCode("201")
                    .implementation(DigitalResourceResponse.class))
            )
            .PUT("/digital-resources/{id}", this::updateDigitalResource, builder -> builder
                .operationId("updateDigitalResource")
                .tag(TAG)
                .description("Update a digital resource")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .implementation(DigitalResourceRequest.class))
                .response(responseBuilder()
                    .implementation(DigitalResourceResponse.class))
            )
            .DELETE("/digital-resources/{id}", this::deleteDigitalResource, builder -> builder
                .operationId("deleteDigitalResource")
                .tag(TAG)
                .description("Delete a digital resource")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .responseCode("204"))
            )
            .build();
    }

    private Mono<ServerResponse> listDigitalResources(ServerRequest request) {
        // collectList buffers every resource before anything is written, so the response is one
        // JSON array; with no resources the reply is still 200 with an empty array.
        return digitalResourceService.listAll()
            .collectList()
            .flatMap(resources -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(resources));
    }

    private Mono<ServerResponse> getDigitalResource(ServerRequest request) {
        // A non-numeric id throws NumberFormatException synchronously, before the service is
        // called.
        long id = Long.parseLong(request.pathVariable("id"));
        // switchIfEmpty sits after flatMap, so it fires only when getById completes without a
        // value, giving 404; a found resource has already become a 200 response, and an error from
        // the service passes through untouched.
        return digitalResourceService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> listDigitalResourcesByVariant(ServerRequest request) {
        // Parsed the same way as the id routes, so a non-numeric variant ID fails before the
        // service call.
        long productVariantId = Long.parseLong(request.pathVariable("productVariantId"));
        // An unknown or unused variant ID yields 200 with an empty array, because nothing here
        // checks whether the list is empty or the variant exists.
        return digitalResourceService.listByProductVariantId(productVariantId)
            .collectList()
            .flatMap(resources -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(resources));
    }

    private Mono<ServerResponse> createDigitalResource(ServerRequest request) {
        // The service is called only after a body decodes into a DigitalResourceRequest; its
        // result is returned with status 201 rather than 200, matching the documented response
        // code.
        return request.bodyToMono(DigitalResourceRequest.class)
            .flatMap(digitalResourceService::create)
            .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateDigitalResource(ServerRequest request) {
        // The path ID is parsed before the body is read, so a bad ID fails without decoding the
        // body.
        long id = Long.parseLong(request.pathVariable("id"));
        // Whatever update emits is written with status 200; if update completes empty, the second
        // flatMap never runs and no response is built here.
        return request.bodyToMono(DigitalResourceRequest.class)
            .flatMap(body -> digitalResourceService.update(id, body))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteDigitalResource(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        // then discards any value from delete and answers 204 only after it completes; a failed
        // delete propagates its error instead.
        return digitalResourceService.delete(id)
            .then(ServerResponse.noContent().build());
    }
}
