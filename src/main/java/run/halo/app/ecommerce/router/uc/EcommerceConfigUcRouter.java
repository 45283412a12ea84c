/*
 * Exposes one read-only endpoint, GET /ecommerceconfigs/shop, that returns the shop settings.
 * endpoint() registers the route with its OpenAPI metadata and hands requests to getShopConfig.
 * getShopConfig loads the settings from ShopService, converts them with ShopSetting::toUcResponse
 * and writes the result as a 200 JSON body.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.extension.GroupVersion;

/**
 * Router for EcommerceConfig related endpoints.
 */
@Component
@RequiredArgsConstructor
public class EcommerceConfigUcRouter implements CustomEndpoint {

    private final ShopService shopService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag groups this operation under one section of the generated API docs.
        final var tag = "EcommerceConfigV1alpha1Uc";
        return SpringdocRouteBuilder.route()
            .GET("/ecommerceconfigs/shop", this::getShopConfig,
                builder -> builder.operationId("getPublicShopConfig")
                    .description("Get public shop config")
                    .tag(tag)
                    .response(responseBuilder().content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        )
                        .implementation(ShopSetting.class)
                    )
            ).build();
    }

    /**
     * If ShopService emits nothing, map and flatMap never run and the returned Mono is empty, so
     * no response is built here.
     */
    private Mono<ServerResponse> getShopConfig(ServerRequest request) {
        return shopService.getShopConfig()
            .map(ShopSetting::toUcResponse)
            .flatMap(shopConfig -> ServerResponse.ok().bodyValue(shopConfig));
    }

    @Override
    public GroupVersion groupVersion() {
        // Each of the four routers in this package parses this same group version, so their routes
        // share one API prefix.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }
}
