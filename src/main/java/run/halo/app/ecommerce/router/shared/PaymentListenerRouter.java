/*
 * Receives payment-provider callbacks on the public API group and forwards them to
 * `PaymentService`. Stripe webhooks arrive as raw JSON and are parsed into an `Event`. Only events
 * whose data object is a Checkout `Session` are forwarded, keyed by the session's client reference
 * id, with the raw payload placed in the Reactor context. The generic callback accepts both POST
 * and GET on one path and forwards the `sessionCode` path variable with the whole exchange. That
 * leaves reading of the body or query to the service.
 */
package run.halo.app.ecommerce.router.shared;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import com.google.gson.JsonParseException;
import com.stripe.model.Event;
import com.stripe.model.checkout.Session;
import com.stripe.net.ApiResource;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.extension.GroupVersion;

@Slf4j
@Component
@RequiredArgsConstructor
class PaymentListenerRouter implements CustomEndpoint {
    /**
     * One tag groups all three callback operations in the generated API documentation.
     */
    private static final String TAG = "ShopPaymentCallback";
    /**
     * The single collaborator; both handlers end in its `handlePaymentCallback`, so it owns all
     * payment state changes.
     */
    private final PaymentService paymentService;

    @Override
    public GroupVersion groupVersion() {
        // Uses the public API group rather than the console group, because the callers are payment
        // providers and not console users.
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The POST and GET routes for `/payment-sessions/{sessionCode}/callback` share one
        // handler, so behavior differs only in what the service reads from the exchange.
        return SpringdocRouteBuilder.route()
            // Stripe webhook
            .POST("/payment-providers/stripe/callback",
                this::handleStripeCallback,
                builder -> builder.operationId("handleStripeCallback")
                    .tag(TAG)
                    .description("处理 Stripe 支付回调通知（POST 方式）")
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType("*/*")
                            .schema(schemaBuilder().implementation(String.class))))
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("回调处理结果"))
            )
            // Generic payment callback - POST and GET
            .POST("/payment-sessions/{sessionCode}/callback",
                this::handlePaymentCallback,
                builder -> builder.operationId("handlePaymentCallbackByPost")
                    .tag(TAG)
                    .description("处理第三方支付回调通知（POST 方式）")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("支付会话码")
                        .required(true)
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType("*/*")
                            .schema(schemaBuilder().implementation(String.class))))
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("回调处理结果"))
            )
            .GET("/payment-sessions/{sessionCode}/callback",

                this::handlePaymentCallback,
                builder -> builder.operationId("handlePaymentCallbackByGet")
                    .tag(TAG)
                    .description("处理第三方支付回调通知（GET 方式）")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("支付会话码")
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("回调处理结果"))
            )
            .build();
    }

    /**
     * Handle Stripe POST webhook callback.
     */
    private Mono<ServerResponse> handleStripeCallback(ServerRequest serverRequest) {
        log.info("Received Stripe payment callback");
        // The body is read as a plain `String`, not a DTO. The exact received text can then go
        // into the context as `payloadRaw`, and parsing uses Stripe's own `ApiResource.GSON`,
        // which carries the library's type adapters.
        return serverRequest.bodyToMono(String.class)
            .flatMap(json -> Mono.fromCallable(() -> ApiResource.GSON.fromJson(json, Event.class))
                .onErrorMap(JsonParseException.class, e -> new BadRequestException(
                    "problemDetail.ecommerce.stripe.invalidCallbackJson",
                    null,
                    "Invalid JSON in Stripe callback",
                    e
                ))
                .flatMap(event -> {
                    // Extract session ID from the event data
                    var type = event.getType();
                    log.info("Received Stripe payment callback, type={}, id={}",
                        type, event.getId());
                    // `getObject()` returns an `Optional`, which is empty when the event's data
                    // object could not be deserialized into a model class.
                    var object = event.getDataObjectDeserializer()
                        .getObject();
                    // Both checks are needed: the `Optional` may be empty, and a present object
                    // may be some other Stripe type. Only a `Session` yields a reference id.
                    if (object.isPresent() && object.get() instanceof Session session) {
                        // The client reference id is passed in the same argument position that the
                        // generic route fills with its `sessionCode` path variable.
                        var paymentSessionId = session.getClientReferenceId();
                        // `contextWrite` applies upstream of where it is placed, so only the
                        // service's `Mono` and its inner calls can read `payloadRaw` from the
                        // Reactor context.
                        return paymentService.handlePaymentCallback(
                            paymentSessionId, serverRequest.exchange()
                        ).contextWrite(c -> c.put("payloadRaw", json));
                    }
                    // The event id is logged so an ignored webhook can be traced back to the
                    // provider's delivery record.
                    log.warn("Unhandled Stripe event type: {}, id: {}", type, event.getId());
                    // Returning empty means no `ServerResponse` is emitted for event types other
                    // than a `Session`.
                    return Mono.empty();
                }));
    }

    /**
     * Handle generic payment callback for POST and GET requests.
     */
    private Mono<ServerResponse> handlePaymentCallback(ServerRequest request) {
        // The route template guarantees this variable exists, so `pathVariable` always finds it
        // here.
        var sessionCode = request.pathVariable("sessionCode");
        log.info("Received payment callback for sessionCode: {}", sessionCode);
        // This handler reads neither body nor query. The service receives the whole exchange and
        // extracts whatever the provider sent, for both GET and POST.
        return paymentService.handlePaymentCallback(sessionCode, request.exchange());
    }
}
