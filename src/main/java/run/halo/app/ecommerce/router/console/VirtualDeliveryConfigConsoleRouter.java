/*
 * Provides console CRUD endpoints for virtual delivery configs, plus a listing filtered by product
 * variant. Each handler parses any numeric path id, delegates to `VirtualDeliveryConfigService`,
 * and writes the result as JSON. List results are collected into a single array rather than
 * streamed. Create answers 201, delete answers 204, and a single lookup that finds nothing answers
 * 404; the other routes answer 200.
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
import run.halo.app.ecommerce.model.VirtualDeliveryConfigRequest;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigResponse;
import run.halo.app.ecommerce.service.VirtualDeliveryConfigService;
import run.halo.app.extension.GroupVersion;

/**
 * Router for Console Virtual Delivery Config API.
 *
 */
@Component
@RequiredArgsConstructor
class VirtualDeliveryConfigConsoleRouter implements CustomEndpoint {

    /**
     * Shared by all six operations so the generated documentation groups them together.
     */
    private static final String TAG = "EcommerceVirtualDeliveryConfigConsole";

    private final VirtualDeliveryConfigService virtualDeliveryConfigService;

    @Override
    public GroupVersion groupVersion() {
        // Same group and version as the statistics router, so both sets of paths sit under one
        // console API prefix.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The list route and the by-id GET differ only by the `{id}` segment. The variant listing
        // lives under a separate `/product-variants` prefix, so it cannot collide with
        // `/virtual-delivery-configs/{id}`.
        return SpringdocRouteBuilder.route()
            .GET("/virtual-delivery-configs", this::listVirtualDeliveryConfigs,
                builder -> builder.operationId("listVirtualDeliveryConfigs")
                    .tag(TAG)
                    .description("List all virtual delivery configs")
                    .response(responseBuilder()
                        .implementationArray(VirtualDeliveryConfigResponse.class))
            )
            .GET("/virtual-delivery-configs/{id}", this::getVirtualDeliveryConfig,
                builder -> builder.operationId("getVirtualDeliveryConfig")
                    .tag(TAG)
                    .description("Get a virtual delivery config by ID")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementation(VirtualDeliveryConfigResponse.class))
            )
            .GET("/product-variants/{productVariantId}/virtual-delivery-configs",
                this::listVirtualDeliveryConfigsByVariant,
                builder -> builder.operationId("listVirtualDeliveryConfigsByProductVariant")
                    .tag(TAG)
                    .description("List all virtual delivery configs by product variant ID")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("productVariantId")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(VirtualDeliveryConfigResponse.class))
            )
            .POST("/virtual-delivery-configs", this::createVirtualDeliveryConfig,
                builder -> builder.operationId("createVirtualDeliveryConfig")
                    .tag(TAG)
                    .description("Create a new virtual delivery config")
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(VirtualDeliveryConfigRequest.class))
                    .response(responseBuilder()
                        .responseCode("201")
                        .implementation(VirtualDeliveryConfigResponse.class))
            )
            .PUT("/virtual-delivery-configs/{id}", this::updateVirtualDeliveryConfig,
                builder -> builder.operationId("updateVirtualDeliveryConfig")
                    .tag(TAG)
                    .description("Update a virtual delivery config")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(VirtualDeliveryConfigRequest.class))
                    .response(responseBuilder()
                        .implementation(VirtualDeliveryConfigResponse.class))
            )
            .DELETE("/virtual-delivery-configs/{id}", this::deleteVirtualDeliveryConfig,
                builder -> builder.operationId("deleteVirtualDeliveryConfig")
                    .tag(TAG)
                    .description("Delete a virtual delivery config")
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

    private Mono<ServerResponse> listVirtualDeliveryConfigs(ServerRequest request) {
        // `collectList` buffers every config in memory before writing. When nothing exists the
        // result is an empty JSON array with 200, not a 404.
        return virtualDeliveryConfigService.listAll()
            .collectList()
            .flatMap(configs -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(configs));
    }

    private Mono<ServerResponse> getVirtualDeliveryConfig(ServerRequest request) {
        // `Long.parseLong` runs before the reactive chain is assembled. A non-numeric id such as
        // "abc" throws `NumberFormatException` synchronously, and none of the operators below
        // handle it.
        var id = Long.parseLong(request.pathVariable("id"));
        // `switchIfEmpty` fires only when `getById` completes without a value. An error signal
        // from the service skips it and propagates unchanged.
        return virtualDeliveryConfigService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> listVirtualDeliveryConfigsByVariant(ServerRequest request) {
        // The variant id is parsed the same way as `id` above, with the same synchronous failure
        // on non-numeric input.
        var productVariantId = Long.parseLong(request.pathVariable("productVariantId"));
        // A variant with no configs yields an empty array with 200, because `collectList` emits an
        // empty list rather than completing empty.
        return virtualDeliveryConfigService.listByProductVariantId(productVariantId)
            .collectList()
            .flatMap(configs -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(configs));
    }

    private Mono<ServerResponse> createVirtualDeliveryConfig(ServerRequest request) {
        // The request body is decoded lazily. If it is empty, `bodyToMono` completes without a
        // value, so neither `create` nor the response step runs.
        return request.bodyToMono(VirtualDeliveryConfigRequest.class)
            .flatMap(virtualDeliveryConfigService::create)
            .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateVirtualDeliveryConfig(ServerRequest request) {
        // The id comes from the path and the field values from the body. The two are passed
        // separately, and the service decides how they combine.
        var id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(VirtualDeliveryConfigRequest.class)
            .flatMap(body -> virtualDeliveryConfigService.update(id, body))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteVirtualDeliveryConfig(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // `then` discards whatever `delete` emits and waits for it to complete. 204 is built only
        // after successful completion; an error from `delete` propagates instead.
        return virtualDeliveryConfigService.delete(id)
            .then(ServerResponse.noContent().build());
    }
}
