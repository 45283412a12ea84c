/*
 * Connects the payment module to Stripe Checkout. initiatePayment creates a one-item CNY checkout
 * session for the order total, stores its id on the payment session as the gateway trade number,
 * and returns its URL for a redirect. reconcilePayment later fetches that session by the stored
 * id. handleCallback verifies a signed webhook and checks the session code and the amount. Both
 * reconcilePayment and handleCallback then pass the session to reconcileSession to update the
 * status. Stripe clients are cached per payment-method id and are dropped when a
 * PaymentConfigChangedEvent names that method.
 */
package run.halo.app.ecommerce.payment;

import com.stripe.StripeClient;
import com.stripe.exception.SignatureVerificationException;
import com.stripe.model.checkout.Session;
import com.stripe.net.Webhook;
import com.stripe.param.checkout.SessionCreateParams;

import jakarta.validation.constraints.NotBlank;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.extension.exception.NotImplementedException;

@Slf4j
@Component
@RequiredArgsConstructor
class StripePaymentMethodProvider
    implements PaymentMethodProvider, ApplicationListener<PaymentConfigChangedEvent> {

    private final Validator validator;

    /**
     * Non-final, so the Lombok constructor leaves it out; reconcileSession uses it to stamp
     * paidAt.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * One Stripe client per payment-method id. computeClient builds each entry lazily, and
     * onApplicationEvent evicts it so the next call picks up a changed API key.
     */
    private final ConcurrentMap<Long, StripeClient> stripeClients = new ConcurrentHashMap<>();

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.STRIPE;
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/stripe.svg";
    }

    @Override
    public String getDisplayName() {
        return "Stripe";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB);
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        // Only PC_WEB passes, so any other detected scene returns false.
        var scene = PaymentSceneDetector.detect(exchange);
        return getSupportedScenes().contains(scene);
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Relative webhook path that the API key help text asks the admin to register in Stripe as
        // the callback address.
        var callbackUrl = "/apis/api.ecommerce.halo.run/v1alpha1/payment-providers/stripe"
            + "/callback";
        // FormKit-style field maps. apiKey is required by the form; webhookSecret is optional
        // here, but handleCallback rejects a blank one.
        return List.of(
            Map.of("$formkit", "password",
                "name", "apiKey",
                "label", "API Key",
                "validation", "required",
                "help", "请使用如下 URL 作为 Stripe WebHook 的回调地址：" + callbackUrl
            ),
            Map.of("$formkit", "password",
                "name", "webhookSecret",
                "label", "WebHook Secret",
                "help", "用于验证来自 Stripe 的 WebHook 通知请求的合法性。"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // Settings are trimmed before validation, so an apiKey of only spaces becomes empty and
        // fails @NotBlank, just as a missing one does.
        var properties = StripeProperties.from(config.getSettings());
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
                                                        ServerWebExchange exchange) {
        // The SDK create call blocks, so this callable runs on the bounded-elastic scheduler.
        // Expiry is order creation plus 24 hours, in epoch seconds: milliseconds are
        // integer-divided by 1000, so a createdAt of 5,500 ms gives 86,405,500 ms and then 86,405
        // s.
        return Mono.fromCallable(() -> {
                // 结账会话在订单创建 24 小时后过期
                var expiresAt = context.order()
                    .getCreatedAt()
                    .plus(Duration.ofHours(24))
                    .toEpochMilli() / 1000;
                // One line item of quantity 1, priced in CNY at the order total in the smallest
                // unit: scaleByPowerOfTen(2) turns 12.34 into 1234. The client reference id
                // carries the session code that handleCallback later compares, and order_code goes
                // into the metadata.
                var params = SessionCreateParams.builder()
                    .addLineItem(SessionCreateParams.LineItem.builder()
                        .setQuantity(1L)
                        .setPriceData(SessionCreateParams.LineItem.PriceData.builder()
                            .setCurrency("cny")
                            .setUnitAmountDecimal(
                                context.order().getTotalAmount().scaleByPowerOfTen(2)
                            )
                            .setProductData(SessionCreateParams.LineItem.PriceData.ProductData
                                .builder()
                                .setName(context.description())
                                .build())
                            .build())
                        .build())
                    .setMode(SessionCreateParams.Mode.PAYMENT)
                    .putMetadata("order_code", context.order().getOrderCode())
                    .setSuccessUrl(context.returnUrl())
                    .setClientReferenceId(context.session().getSessionCode())
                    .setExpiresAt(expiresAt)
                    .build();
                // Fetches or builds this method's client before the create call. The returned
                // Session id is then saved on the payment session as the gateway trade number,
                // which reconcilePayment needs to retrieve it.
                var client = computeClient(context.method());
                return client.v1().checkout().sessions().create(params);
            })
            .subscribeOn(Schedulers.boundedElastic())
            .doOnNext(session -> context.session().setGatewayTradeNo(session.getId()))
            .map(session -> PaymentInitiatePayload.builder()
                .success(true)
                .responseType(PaymentResponseType.REDIRECT_URL)
                .payload(PaymentInitiateGatewayPayload.builder()
                    .stripe(PaymentInitiateStripePayload.builder()
                        .checkoutUrl(session.getUrl())
                        .build())
                    .build())
                .build());
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        // Retrieves the checkout session by the trade number saved in initiatePayment and applies
        // its status. Here the blocking retrieve is not moved to another scheduler, so it runs on
        // the subscribing thread.
        return Mono.fromCallable(() -> {
                var client = computeClient(context.method());
                var checkoutSessionId = context.session().getGatewayTradeNo();
                return client.v1().checkout().sessions().retrieve(checkoutSessionId);
            })
            .doOnNext(checkoutSession -> reconcileSession(context.session(), checkoutSession))
            .then();
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
                                               ServerWebExchange exchange) {
        return Mono.deferContextual(
            contextView -> {
                // Signature verification needs the raw request body as a String, read from the
                // Reactor context under payloadRaw. If the key is absent, get throws and the Mono
                // errors; a non-String value leads to the IllegalStateException at the end.
                var value = contextView.get("payloadRaw");
                if (value instanceof String payload) {
                    var properties = StripeProperties.from(context.method().getConfig().getSettings());
                    var signatureHeader = exchange.getRequest()
                        .getHeaders()
                        .getFirst("Stripe-Signature");
                    // A missing Stripe-Signature header, or a blank webhook secret below, is
                    // rejected as BadRequest before the body is parsed.
                    if (signatureHeader == null) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.stripe.missingSignatureHeader", null,
                            "Missing Stripe-Signature header"));
                    }
                    var webhookSecret = properties.webhookSecret();
                    if (StringUtils.isBlank(webhookSecret)) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.stripe.missingWebhookSecret", null,
                            "Missing Stripe webhook secret"));
                    }
                    // constructEvent checks the signature with the secret. Only
                    // SignatureVerificationException is mapped to BadRequest; other parse failures
                    // propagate unchanged.
                    return Mono.fromCallable(
                            () -> Webhook.constructEvent(payload, signatureHeader, webhookSecret)
                        )
                        .onErrorMap(SignatureVerificationException.class, e -> {
                            log.error("Failed to verify Stripe webhook signature", e);
                            return new BadRequestException(
                                "problemDetail.ecommerce.stripe.invalidWebhookSignature", null,
                                "Invalid Stripe webhook signature");
                        })
                        .flatMap(event -> {
                            log.info("Received Stripe checkout.session.completed event, id={}",
                                event.getId());
                            // The data object is typed from the event payload. Events whose object
                            // is absent or is not a checkout Session skip every check and fall
                            // through to the 200 response.
                            var object = event.getDataObjectDeserializer().getObject();
                            if (object.isPresent()) {
                                var stripeObject = object.get();
                                if (stripeObject instanceof Session checkoutSession) {

                                    // initiatePayment set the client reference id to the session
                                    // code, so a different value means the event belongs to
                                    // another payment session.
                                    var paymentSessionCode = checkoutSession.getClientReferenceId();
                                    var session = context.session();
                                    if (!Objects.equals(session.getSessionCode(),
                                        paymentSessionCode)) {
                                        log.error("Mismatched payment session: expected={}, actual={}",
                                            session.getSessionCode(), paymentSessionCode);
                                        return Mono.error(() -> new BadRequestException(
                                            "problemDetail.ecommerce.stripe.mismatchedPaymentSession",
                                            new Object[] {session.getSessionCode(), paymentSessionCode},
                                            "Mismatched Stripe payment session"));
                                    }

                                    var checkoutTotal = checkoutSession.getAmountTotal();
                                    var orderTotal = context.order()
                                        .getTotalAmount()
                                        .scaleByPowerOfTen(2);
                                    // Both sides are in the smallest unit: an order total of 99.9
                                    // scales to 9990 and must equal the Session's amountTotal of
                                    // 9990. longValue drops digits beyond two decimals, so 12.345
                                    // compares as 1234.
                                    if (!Objects.equals(checkoutTotal, orderTotal.longValue())) {
                                        log.error("Mismatched payment amount: expected={}, actual={}",
                                            orderTotal, checkoutTotal);
                                        return Mono.error(() -> new BadRequestException(
                                            "problemDetail.ecommerce.stripe.mismatchedPaymentAmount",
                                            new Object[] {orderTotal, checkoutTotal},
                                            "Mismatched Stripe payment amount"));
                                    }

                                    // Only mutates the session object taken from the context;
                                    // nothing in this method saves it.
                                    reconcileSession(session, checkoutSession);
                                }
                            }
                            // Every verified event reaches this line, handled sessions included,
                            // and then gets 200 OK.
                            log.warn("Unhandled Stripe event type: {}, id: {}", event.getType(),
                                event.getId());
                            return ServerResponse.ok().build();
                        });
                }
                // Reached when payloadRaw holds a value that is not a String.
                return Mono.error(new IllegalStateException("Missing payloadRaw in context"));
            }
        );
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        // Closing is unsupported; every subscriber gets NotImplementedException.
        return Mono.error(new NotImplementedException());
    }

    private StripeClient computeClient(PaymentMethod method) {
        // Builds the client once per id from the method's apiKey at that moment. Later key changes
        // take effect only after onApplicationEvent removes the entry.
        return stripeClients.computeIfAbsent(method.getId(), key -> {
            var properties = StripeProperties.from(method.getConfig().getSettings());
            return StripeClient.builder().setApiKey(properties.apiKey()).build();
        });
    }

    @Override
    public void onApplicationEvent(PaymentConfigChangedEvent event) {
        var method = event.getPaymentMethod();
        // Evicts by method id only; the next computeClient call rebuilds the client from the new
        // settings.
        stripeClients.remove(method.getId());
    }

    private void reconcileSession(PaymentSession session, Session checkoutSession) {
        // Maps the Checkout status: complete sets SUCCESS and paidAt from the clock, expired sets
        // CANCELLED, and open or any other value keeps the current status. The session JSON is
        // stored as the notify payload in every case.
        var status = checkoutSession.getStatus();
        // complete/expired/open
        if ("complete".equals(status)) {
            session.setStatus(PaymentSession.PaymentSessionStatus.SUCCESS);
            session.setPaidAt(clock.instant());
        } else if ("expired".equals(status)) {
            session.setStatus(PaymentSession.PaymentSessionStatus.CANCELLED);
        }
        session.setGatewayNotifyPayload(checkoutSession.toJson());
    }

    @Builder
    record StripeProperties(@NotBlank String apiKey, String webhookSecret) {
        /**
         * Reads and trims both settings. StringUtils.trim keeps null as null, and a non-String
         * value throws ClassCastException on the cast.
         */
        static StripeProperties from(Map<String, Object> settings) {
            return builder()
                .apiKey(StringUtils.trim((String) settings.get("apiKey")))
                .webhookSecret(StringUtils.trim((String) settings.get("webhookSecret")))
                .build();
        }
    }
}
