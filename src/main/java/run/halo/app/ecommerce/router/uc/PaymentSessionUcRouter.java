/*
 * Serves customer-facing payment session endpoints: read a session, poll its status, send the
 * browser on to a payment gateway, and force a status sync. Every handler follows the same chain.
 * It resolves the current username through SecurityUtils and turns it into a customer with
 * CustomerService.ensureCustomerByUserId. It then passes the path's session code together with
 * that customer's id to PaymentSessionService or PaymentService, so each lookup is scoped to the
 * caller. endpoint() only declares routes and their documentation. The redirect handler renders a
 * server-side view for Alipay and fails with BadRequestException for any other provider.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.payment.PaymentResponseType;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;

/**
 * UC API for payment session management.
 */
@Component
@Slf4j
@RequiredArgsConstructor
class PaymentSessionUcRouter implements CustomEndpoint {

    /**
     * Shared by all four operations, so they appear under one section of the generated API docs.
     */
    private static final String TAG = "EcommercePaymentUc";

    private final PaymentSessionService paymentSessionService;

    private final PaymentService paymentService;

    private final CustomerService customerService;

    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A path variable matches a single segment, so the literal suffixes /status, /redirect and
        // /sync keep those routes distinct from /payment-sessions/{sessionCode}.
        return SpringdocRouteBuilder.route()

            // === 支付会话管理 ===

            .GET("/payment-sessions/{sessionCode}", this::getPaymentSession,
                builder -> builder.operationId("getPaymentSession")
                    .description("查询支付会话详情")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .required(true)
                        .description("支付会话唯一标识")
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("查询成功")
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(PaymentSessionUcResponse.class)
                            )
                        )
                    )
            )

            .GET("/payment-sessions/{sessionCode}/status", this::getPaymentSessionStatus,
                builder -> builder.operationId("getPaymentSessionStatus")
                    .description("查询支付会话状态（用于前端轮询）")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("sessionCode")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("支付会话唯一标识")
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("查询成功")
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(PaymentSession.PaymentSessionStatus.class)
                            )
                        )
                    )
            )

            // === 支付操作 ===

            .GET("/payment-sessions/{sessionCode}/redirect", this::handleRedirect,
                builder -> builder.operationId("handlePaymentRedirect")
                    .tag(TAG)
                    .description("Redirect payment to third-party gateway (GET method)")
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH)
                            .name("sessionCode")
                            .description("Payment session code")
                            .required(true)
                            .implementation(String.class)
                    )
                    .parameter(
                        parameterBuilder().in(ParameterIn.QUERY)
                            .name("returnUrl")
                            .description("Return URL after payment completed")
                            .required(false)
                            .implementation(String.class)
                    )
            )

            // 同步支付状态
            .POST("/payment-sessions/{sessionCode}/sync", this::syncPaymentStatus,
                builder -> builder.operationId("syncPaymentStatus")
                    .tag(TAG)
                    .description("主动同步支付状态（用于补单）")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("支付会话码")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("204")
                        .description("同步成功")
                    )
            )

            .build();
    }

    /**
     * Answers with a rendered view rather than JSON, so a plain browser GET can reach it and be
     * sent on to the gateway.
     */
    private Mono<ServerResponse> handleRedirect(ServerRequest serverRequest) {
        var sessionCode = serverRequest.pathVariable("sessionCode");
        log.info("Received payment redirect for sessionCode: {}", sessionCode);
        // A missing or blank returnUrl, such as ?returnUrl= or ?returnUrl=%20, becomes null,
        // because hasText is false for empty and whitespace-only strings.
        var returnUrl = serverRequest.queryParam("returnUrl")
            .filter(StringUtils::hasText)
            .orElse(null);

        // The request asks for PaymentResponseType.FORM and passes the live exchange through to
        // reinitiatePayment. The Alipay branch below reads pageRedirectionData out of the
        // resulting payload. If currentUsername emits nothing, no later step runs and the handler
        // returns an empty Mono.
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .flatMap(customer -> paymentService.reinitiatePayment(
                sessionCode,
                customer.getId(),
                PaymentInitiateRequest.builder()
                    .returnUrl(returnUrl)
                    .preferredResponseType(PaymentResponseType.FORM)
                    .build(),
                serverRequest.exchange()
            ))
            .flatMap(response -> {
                // The constant is on the left, so a null provider takes the error branch instead
                // of throwing a NullPointerException.
                if (PaymentProvider.ALIPAY.equals(response.paymentProvider())) {
                    // If any link in this accessor chain is null, the NullPointerException thrown
                    // inside flatMap becomes an error signal. Map.of below also rejects a null
                    // redirectionData with the same result.
                    var redirectionData = response.payload().payload().alipay().pageRedirectionData();
                    // The view receives the gateway data under the model key redirectionData.
                    return ServerResponse.ok()
                        .render("shop/payments/alipay-redirect", Map.of(
                            "redirectionData", redirectionData
                        ));
                }

                // The message key gets the provider as its only argument, and the last string is
                // the default detail used when the key cannot be resolved.
                return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.paymentSession.unsupportedProviderForRedirect",
                    new Object[] {response.paymentProvider()},
                    "Unsupported payment provider for redirect: " + response.paymentProvider())
                );
            });
    }

    // === 支付会话相关方法 ===

    /**
     * 查询支付会话详情
     */
    private Mono<ServerResponse> getPaymentSession(ServerRequest request) {
        // The session is fetched by both code and customer id, so a code belonging to another
        // customer resolves only as far as the service allows. The body is the
        // PaymentSessionUcResponse as returned.
        var sessionCode = request.pathVariable("sessionCode");

        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .flatMap(customer ->
                paymentSessionService.getPaymentSessionByCode(sessionCode, customer.getId())
            )
            .flatMap(session -> ServerResponse.ok()
                .bodyValue(session)
            );
    }

    /**
     * 查询支付会话状态（轻量级，用于轮询）
     */
    private Mono<ServerResponse> getPaymentSessionStatus(ServerRequest request) {
        // Performs the same lookup as getPaymentSession but sends only the status value, which
        // keeps repeated poll responses small.
        var sessionCode = request.pathVariable("sessionCode");

        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .flatMap(customer ->
                paymentSessionService.getPaymentSessionByCode(sessionCode, customer.getId())
            )
            .map(PaymentSessionUcResponse::getStatus)
            .flatMap(status -> ServerResponse.ok().bodyValue(status));
    }

    /**
     * then() discards whatever syncPaymentStatus emits and answers 204 once the chain completes.
     * Because then() also fires on an empty completion, this handler still returns 204 when no
     * username is present, unlike the other handlers. Any error signal replaces the 204.
     */
    private Mono<ServerResponse> syncPaymentStatus(ServerRequest request) {
        var sessionCode = request.pathVariable("sessionCode");

        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .flatMap(customer -> paymentService.syncPaymentStatus(sessionCode, customer.getId()))
            .then(ServerResponse.noContent().build());
    }
}
