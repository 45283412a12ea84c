/*
 * Serves console endpoints that list an order's fulfillments and manually retry a failed
 * fulfillment. The retry handler runs one sequential chain: load the record, require FAILED
 * status, reset it to PENDING, save it, write a MANUAL_RETRY history entry, enqueue its id on
 * FulfillmentQueue and return the saved record. The queue is notified only after both saves
 * succeed, so whatever processes the id finds the record already reset and its history already
 * written.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;

@Component
@RequiredArgsConstructor
class FulfillmentConsoleRouter implements CustomEndpoint {

    /**
     * OpenAPI tag shared by both operations.
     */
    private static final String TAG = "EcommerceFulfillmentConsole";

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;

    /**
     * Receives the id of each manually retried fulfillment for reprocessing.
     */
    private final FulfillmentQueue fulfillmentQueue;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/orders/{orderId}/fulfillments", this::listFulfillmentsByOrder,
                builder -> builder.operationId("listFulfillmentsByOrder")
                    .tag(TAG)
                    .description("List fulfillments by order ID")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("orderId")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(Fulfillment.class)
                    )
            )
            .POST("/fulfillments/{id}/retry", this::retryFulfillment,
                builder -> builder.operationId("retryFulfillment")
                    .tag(TAG)
                    .description("Retry a failed fulfillment")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .implementation(Fulfillment.class)
                    )
            )
            .build();
    }

    private Mono<ServerResponse> listFulfillmentsByOrder(ServerRequest request) {
        // A non-numeric orderId makes parseLong throw before any repository call is made.
        long orderId = Long.parseLong(request.pathVariable("orderId"));
        // Gathers all matching rows into one list, so an order with no fulfillments gets 200 with
        // an empty array.
        return fulfillmentRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMap(fulfillments -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(fulfillments));
    }

    private Mono<ServerResponse> retryFulfillment(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        // The two switchIfEmpty steps tell the cases apart: the first catches a missing id as
        // NotFoundException, then the filter empties any non-FAILED record and the second turns
        // that into IllegalStateException. A PENDING record, for example, passes the first check,
        // is dropped by the filter and reports "Only failed fulfillments can be retried".
        return fulfillmentRepository.findById(id)
            .switchIfEmpty(Mono.error(new NotFoundException("Fulfillment not found")))
            .filter(f -> Fulfillment.FulfillmentStatus.FAILED.equals(f.getStatus()))
            .switchIfEmpty(Mono.error(new IllegalStateException(
                "Only failed fulfillments can be retried")))
            .flatMap(fulfillment -> {
                // The status goes back to PENDING and the failure message and next retry time are
                // cleared, so no details from the earlier failure stay on the record.
                fulfillment.setStatus(Fulfillment.FulfillmentStatus.PENDING);
                fulfillment.setFailureMessage(null);
                fulfillment.setNextRetryAt(null);
                return fulfillmentRepository.save(fulfillment);
            })
            .flatMap(fulfillment -> fulfillmentHistoryRepository.save(
                FulfillmentHistory.builder()
                    .fulfillmentId(fulfillment.getId())
                    .action("MANUAL_RETRY")
                    .statusBefore(Fulfillment.FulfillmentStatus.FAILED.name())
                    .statusAfter(Fulfillment.FulfillmentStatus.PENDING.name())
                    .message("Manual retry triggered")
                    .operator("ADMIN")
                    .createdAt(Instant.now())
                    .build())
                .thenReturn(fulfillment))
            .doOnNext(fulfillment -> fulfillmentQueue.enqueue(fulfillment.getId()))
            .flatMap(fulfillment -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(fulfillment));
    }
}
