/*
 * Lets the signed-in customer read the CDK codes issued for one of their order items. The handler
 * resolves the caller's customer id and loads the order item, answering 404 if it is missing. It
 * then loads the parent order and continues only when the order's customer id equals the caller's,
 * answering 403 otherwise. Only after that check does it query CdkService by order item id. Each
 * record is copied into a CdkUcResponse, and the whole list is returned as JSON.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CdkUcResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;

@Component
@AllArgsConstructor
class CdkUcRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceCdkUc";

    private final CdkService cdkService;
    private final CustomerService customerService;
    /**
     * The two order repositories are used only for the ownership check, before any CDK is read.
     */
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/order-items/{orderItemId}/cdks", this::getCdksByOrderItem, builder ->
                builder.operationId("getMyCdksByOrderItem")
                    .tag(TAG)
                    .description("Get CDKs for my order item")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("orderItemId")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(CdkUcResponse.class))
            )
            .build();
    }

    private Mono<ServerResponse> getCdksByOrderItem(ServerRequest request) {
        // The path value is parsed before any lookup, so a non-numeric id makes Long.parseLong
        // throw here, outside the reactive chain.
        long orderItemId = Long.parseLong(request.pathVariable("orderItemId"));
        return currentCustomerId()
            .flatMap(customerId -> orderItemRepository.findById(orderItemId)
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "Order item not found")))
                .flatMap(orderItem -> orderRepository.findById(orderItem.getOrderId())
                    .filter(order -> order.getCustomerId().equals(customerId))
                    .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.FORBIDDEN, "Access denied")))
                    .then(cdkService.findByOrderItemId(orderItemId)
                        .map(r -> CdkUcResponse.builder()
                            .code(r.getCode())
                            .secret(r.getSecret())
                            .status(r.getStatus())
                            .soldAt(r.getSoldAt())
                            .expireAt(r.getExpireAt())
                            .remark(r.getRemark())
                            .build())
                        .collectList()))
            )
            .flatMap(cdks -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(cdks));
    }

    /**
     * Resolves the caller's customer id in the same way as the cart router: username, then ensured
     * customer, then id. It is empty when there is no current username.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
