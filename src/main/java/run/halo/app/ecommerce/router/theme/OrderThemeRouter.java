/*
 * Serves the storefront page where a placed order is paid: one GET route, behind ShopService's
 * shop-disabled filter, renders the shop/payments template with the order code taken from the
 * path.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.service.ShopService;

@Component
@AllArgsConstructor
class OrderThemeRouter {

    private final ShopService shopService;

    /**
     * The local record is used only as the documented response shape; it mirrors the single
     * orderCode entry that is passed to the template.
     */
    @Bean
    RouterFunction<ServerResponse> orderThemeRoutes() {
        // an internal wrapper record
        record OrderPaymentRenderModel(String orderCode) {
        }
        // Documentation tag shared with the other storefront template routes.
        var tag = "ShopTemplate";
        return SpringdocRouteBuilder.route()
            .GET("/shop/order/{orderCode}/payments",
                this::renderOrderPaymentsPage,
                builder -> builder.operationId("renderOrderPaymentsPage")
                    .tag(tag)
                    .description("Render the order payments page.")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("orderCode")
                        .description("The code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(OrderPaymentRenderModel.class)
                    )
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * No order lookup happens here. The raw path value is handed to the template as it is, and
     * nothing checks that an order with that code exists.
     */
    private Mono<ServerResponse> renderOrderPaymentsPage(ServerRequest request) {
        return ServerResponse.ok()
            .render("shop/payments", Map.of("orderCode", request.pathVariable("orderCode")));
    }
}
