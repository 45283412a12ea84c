/*
 * Serves console HTTP endpoints for ecommerce configuration: a typed shop setting that is read and
 * written through ShopService, and free-form JSON stored per group in a config map supplied by
 * EcommerceConfigFetcher. endpoint() registers four routes with their OpenAPI metadata and binds
 * each to a private handler, while groupVersion() names the API group and version the routes
 * belong to. A write to a group re-reads the config map, puts the JSON text under the group key
 * and saves it through the extension client, retrying when a concurrent write causes an
 * optimistic-lock conflict.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Duration;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.RequestBodyValidationException;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Router for ecommerce configuration.
 */
@Component
@RequiredArgsConstructor
public class EcommerceConfigRouter implements CustomEndpoint {

    /**
     * Backs the typed shop routes; its result is returned as the response body.
     */
    private final ShopService shopService;

    /**
     * Supplies the whole config map for writes and a single group's value, deserialized, for
     * reads.
     */
    private final EcommerceConfigFetcher ecommerceConfigFetcher;

    /**
     * Persists the modified config map in updateConfigByGroup.
     */
    private final ReactiveExtensionClient client;

    /**
     * Checks an incoming ShopSetting before it reaches the service.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Shared by all four operations so they are grouped together in the generated API docs.
        final var tag = "EcommerceConfigV1alpha1Console";
        // The literal "shop" routes are registered before the "{group}" routes because router
        // functions try routes in registration order, so "/ecommerceconfigs/shop" reaches the
        // typed handlers; moving them below would send it to the generic handlers instead.
        return SpringdocRouteBuilder.route()
            // Type-safe shop config
            .GET("/ecommerceconfigs/shop", this::getShopConfig,
                builder -> builder.operationId("getShopConfig")
                    .description("Get shop config")
                    .tag(tag)
                    .response(responseBuilder()
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                        .implementation(ShopSetting.class))
            )
            .PUT("/ecommerceconfigs/shop", this::updateShopConfig,
                builder -> builder.operationId("updateShopConfig")
                    .description("Update shop config")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(ShopSetting.class)
                    )
                    .response(responseBuilder()
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                        .implementation(ShopSetting.class))
            )
            // Generic config by group
            .GET("/ecommerceconfigs/{group}", this::getConfigByGroup,
                builder -> builder.operationId("getEcommerceConfigByGroup")
                    .description("Get ecommerce config by group")
                    .tag(tag)
                    .response(responseBuilder()
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                        .implementation(Object.class))
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("group")
                        .required(true)
                        .description("Group of the ecommerce config")
                    )
            )
            .PUT("/ecommerceconfigs/{group}", this::updateConfigByGroup,
                builder -> builder.operationId("updateEcommerceConfigByGroup")
                    .description("Update ecommerce config by group")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("group")
                        .required(true)
                        .description("Group of the ecommerce config")
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(Object.class)
                    )
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.NO_CONTENT.value()))
                        .implementation(Void.class)
                    )
            )
            .build();
    }

    private Mono<ServerResponse> getShopConfig(ServerRequest request) {
        return shopService.getShopConfig()
            .flatMap(shopConfig -> ServerResponse.ok().bodyValue(shopConfig));
    }

    private Mono<ServerResponse> updateShopConfig(ServerRequest request) {
        return request.bodyToMono(ShopSetting.class)
            .flatMap(body -> {
                // Any constraint violation becomes a RequestBodyValidationException, so the
                // service is never called with an invalid setting.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(shopService::updateShopConfig)
            .flatMap(shopConfig -> ServerResponse.ok().bodyValue(shopConfig));
    }

    /**
     * Replaces the stored value for one group with the request's JSON object, leaving every other
     * group key in the map as it was.
     */
    private Mono<ServerResponse> updateConfigByGroup(ServerRequest request) {
        var group = request.pathVariable("group");
        return request.bodyToMono(ObjectNode.class)
            .flatMap(objectNode -> ecommerceConfigFetcher.getConfigMap()
                .flatMap(cm -> {
                    // A config map with no entries can have null data, and put would then fail, so
                    // an empty map is created first.
                    if (cm.getData() == null) {
                        cm.setData(new HashMap<>());
                    }
                    // The object is stored as its JSON text, for example {"a":1} becomes the
                    // string value under key "payment" for group "payment".
                    cm.getData().put(group, objectNode.toString());
                    return client.update(cm);
                })
                .retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                    .filter(OptimisticLockingFailureException.class::isInstance)
                )
            )
            .then(ServerResponse.noContent().build());
    }

    /**
     * Reads one group's stored JSON back as an object.
     */
    private Mono<ServerResponse> getConfigByGroup(ServerRequest request) {
        var group = request.pathVariable("group");
        return ecommerceConfigFetcher.fetch(group, ObjectNode.class)
            .switchIfEmpty(
                Mono.fromSupplier(JsonMapper.shared()::createObjectNode)
            )
            .flatMap(json -> ServerResponse.ok().bodyValue(json));
    }

    @Override
    public GroupVersion groupVersion() {
        // Same group and version as the other console routers, so all of them share one API
        // prefix.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }
}
