/*
 * Connects the shop to Alipay through its v3 SDK: it supplies the settings form, validates stored
 * settings, starts payments, verifies asynchronous notifications and polls trade status.
 * initiatePayment picks one of three flows from the preferred response type: a precreated QR code
 * trade, a local redirect link, or a page form. Notifications and reconciliation both map the
 * gateway trade status onto the in-memory PaymentSession, setting CANCELLED or SUCCESS with the
 * trade number and paid time. SDK clients are cached per appId and evicted when a
 * PaymentConfigChangedEvent for this provider arrives, and blocking SDK calls run on a bounded
 * elastic scheduler.
 */
package run.halo.app.ecommerce.payment;

import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.CANCELLED;
import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.SUCCESS;

import com.alipay.v3.ApiClient;
import com.alipay.v3.ApiException;
import com.alipay.v3.api.AlipayTradeApi;
import com.alipay.v3.model.AlipayTradePrecreateModel;
import com.alipay.v3.model.AlipayTradeQueryModel;
import com.alipay.v3.model.GoodsDetail;
import com.alipay.v3.util.AlipaySignature;
import com.alipay.v3.util.GenericExecuteApi;
import com.alipay.v3.util.model.AlipayConfig;

import jakarta.validation.constraints.NotBlank;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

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
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;

/**
 * Alipay payment method provider.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class AlipayPaymentMethodProvider implements PaymentMethodProvider,
    ApplicationListener<PaymentConfigChangedEvent> {

    /**
     * One SDK client per appId, shared across requests. computeApiClient creates entries and
     * onApplicationEvent removes them.
     */
    private final ConcurrentMap<String, ApiClient> apiClientCache = new ConcurrentHashMap<>();

    private final Validator validator;

    /**
     * The query and precreate calls block, so subscribeOn moves them onto this scheduler instead
     * of the subscribing thread.
     */
    private Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * Time source for paidAt and expireAt, in UTC.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.ALIPAY;
    }

    @Override
    public String getDisplayName() {
        return "支付宝支付";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/alipay.svg";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB);
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        // Supported only when the scene detected from the request is PC_WEB, the single entry in
        // getSupportedScenes.
        return getSupportedScenes().contains(PaymentSceneDetector.detect(exchange));
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Each map describes one input of the settings form. The names match the keys read by
        // AlipayProperties.from, and encryptKey is the only input without required validation.
        return List.of(
            Map.of(
                "$formkit", "text",
                "name", "serverUrl",
                "label", "网关地址",
                "value", "https://openapi.alipay.com",
                "placeholder", "请输入支付宝网关地址",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountId",
                "label", "支付宝账号ID",
                "placeholder", "请输入支付宝账号ID",
                "help", "请到支付宝账号管理页面获取",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "appId",
                "label", "应用ID",
                "placeholder", "请输入支付宝应用ID",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "code",
                "name", "merchantPrivateKey",
                "height", "200px",
                "label", "商户私钥",
                "help", "请输入商户私钥",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "code",
                "name", "alipayPublicKey",
                "height", "200px",
                "label", "支付宝公钥",
                "help", "请输入支付宝公钥",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "password",
                "name", "encryptKey",
                "label", "加密密钥",
                "placeholder", "请输入加密密钥",
                "help", "AES密钥是对接口的请求内容和响应内容进行加密的，若不需要加密可以不设置AES密钥。"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // Parses the raw settings map and runs bean validation on it. A blank or missing appId,
        // key or serverUrl gives a field error, while a missing encryptKey does not.
        var properties = AlipayProperties.from(config.getSettings());
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        var config = context.method().getConfig();
        // Settings are checked before any flow. An incomplete configuration therefore fails as a
        // BadRequestException carrying all validation errors, and the gateway is never called.
        var errors = validateSettings(config);
        if (errors.hasErrors()) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.alipay.invalidConfiguration",
                new Object[] {errors.getAllErrors()},
                "Invalid payment method configuration"
            ));
        }

        var preferredResponseType = context.preferredResponseType();
        // QRCODE_URL is checked first, then REDIRECT_URL. Any other preference, including null,
        // falls through to the page form flow.
        if (PaymentResponseType.QRCODE_URL.equals(preferredResponseType)) {
            return initiateQrCodePayment(context);
        }

        if (PaymentResponseType.REDIRECT_URL.equals(preferredResponseType)) {
            return handleRedirectUrlType(context);
        }

        return initiateWebPayment(context);
    }

    private Mono<PaymentInitiatePayload> handleRedirectUrlType(PaymentInitiateContext context) {
        // Builds a relative link with the session code filled into the path and returnUrl as a
        // query parameter; toASCIIString percent-encodes the result. No gateway call is made on
        // this path.
        var redirectUrl =
            UriComponentsBuilder.fromPath("/apis/uc.api.ecommerce.halo.run/v1alpha1/payment-sessions/{sessionCode}/redirect")
                .queryParam("returnUrl", context.returnUrl())
                .build(context.session().getSessionCode())
                .toASCIIString();

        return Mono.just(PaymentInitiatePayload.builder()
            .responseType(PaymentResponseType.REDIRECT_URL)
            .payload(PaymentInitiateGatewayPayload.builder()
                .alipay(PaymentInitiateAlipayPayload.builder()
                    .redirectUrl(redirectUrl)
                    .build())
                .build())
            .build());
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        // The client is resolved when reconcilePayment is called, not on subscription. A failure
        // while building it therefore throws from this method rather than arriving as an error
        // signal.
        var apiClient = computeApiClient(context.method());
        var api = new AlipayTradeApi(apiClient);
        // The trade is looked up by out trade number, which both gateway flows set to the order
        // code.
        var request = new AlipayTradeQueryModel()
            .outTradeNo(context.order().getOrderCode());
        return Mono.fromCallable(() -> api.query(request))
            .subscribeOn(this.scheduler)
            .doOnNext(response -> {
                var session = context.session();
                // valueOf requires the gateway string to equal a constant name exactly; any other
                // string throws, and the Mono ends in error.
                var tradeStatus = TradeStatus.valueOf(response.getTradeStatus());
                var tradeNo = response.getTradeNo();
                // WAIT_BUYER_PAY falls to default and leaves the session untouched. Only the
                // success branch also stores the raw response as notify payload and sets paidAt.
                switch (tradeStatus) {
                    case TRADE_CLOSED -> {
                        log.info("Alipay trade closed for session id: {}", session.getId());
                        session.setStatus(CANCELLED);
                        session.setGatewayTradeNo(tradeNo);
                    }
                    case TRADE_SUCCESS, TRADE_FINISHED -> {
                        log.info("Alipay trade successful for session id: {}", session.getId());
                        session.setStatus(SUCCESS);
                        session.setGatewayTradeNo(tradeNo);
                        session.setGatewayNotifyPayload(response.toJson());
                        session.setPaidAt(clock.instant());
                    }
                    default -> {
                        // do nothing
                    }
                }
            })
            .then();
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        log.info("Handling Alipay callback for payment session id: {}",
            context.session().getId());

        return exchange.getFormData()
            .flatMap(formData -> {
                if (log.isDebugEnabled()) {
                    log.debug("Alipay callback form data: {}", formData);
                }
                // Each multi-valued form field is joined with commas into one string per key, the
                // map shape the signature check takes. For example, a field sent twice as a and b
                // becomes "a,b".
                var params = formData.entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> String.join(",", entry.getValue())
                    ));
                var config = context.method().getConfig();
                var properties = AlipayProperties.from(config.getSettings());
                // The public key is read from this method's stored settings, not from the cached
                // client, so a blank key is rejected before any verification is attempted.
                var alipayPublicKey = properties.alipayPublicKey();
                if (StringUtils.isBlank(alipayPublicKey)) {
                    log.error("Alipay public key is blank for payment method id: {}",
                        context.method().getId());
                    return Mono.error(
                        () -> new BadRequestException(
                            "problemDetail.ecommerce.alipay.publicKeyNotConfigured",
                            null,
                            "Alipay public key is not configured"
                        )
                    );
                }
                // Verifies with the RSA2 scheme over UTF-8. A false result is filtered out, and
                // the empty Mono left behind is turned into a signature failure error by
                // switchIfEmpty.
                var verifySignature = Mono.fromCallable(
                        () -> AlipaySignature.verifyV1(
                            params,
                            alipayPublicKey,
                            StandardCharsets.UTF_8.name(),
                            "RSA2"
                        ))
                    .doOnNext(verified -> {
                        if (log.isDebugEnabled()) {
                            log.debug("Alipay callback signature verified: {}", verified);
                        }
                    })
                    .filter(Boolean::booleanValue)
                    .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.alipay.signatureVerificationFailed",
                        null,
                        "Alipay callback signature verification failed"
                    )));

                // Deferred so the comparison runs only when the chain reaches it, after the
                // signature passes. An out_trade_no that is missing or differs from the order code
                // is rejected.
                var checkOrder = Mono.defer(() -> {
                    var order = context.order();
                    var outTradeNo = formData.getFirst("out_trade_no");
                    if (!Objects.equals(order.getOrderCode(), outTradeNo)) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.alipay.outTradeNoMismatch",
                            new Object[] {order.getOrderCode(), outTradeNo},
                            "Mismatched out_trade_no in the callback"
                        ));
                    }
                    return Mono.empty();
                });

                // Runs last, only after the signature and order checks succeed. It sets fields on
                // the session object and nothing else.
                var mutateSession = Mono.fromRunnable(() -> {
                    var session = context.session();
                    var tradeStatus =
                        TradeStatus.valueOf(formData.getFirst("trade_status"));
                    var tradeNo = formData.getFirst("trade_no");
                    // Both terminal branches keep the raw form data string as notify payload.
                    // WAIT_BUYER_PAY hits default and changes nothing.
                    switch (tradeStatus) {
                        case TRADE_CLOSED -> {
                            log.info("Alipay trade closed for session id: {}", session.getId());
                            session.setStatus(CANCELLED);
                            session.setGatewayNotifyPayload(formData.toString());
                            session.setGatewayTradeNo(tradeNo);
                        }
                        case TRADE_SUCCESS, TRADE_FINISHED -> {
                            log.info("Alipay trade successful for session id: {}",
                                session.getId());
                            session.setStatus(SUCCESS);
                            session.setGatewayNotifyPayload(formData.toString());
                            session.setPaidAt(clock.instant());
                            session.setGatewayTradeNo(tradeNo);
                        }
                        default -> {
                            // do nothing
                        }
                    }
                });
                // then runs the steps in order and discards their values. An error from any step
                // stops the chain, so the plain-text success reply is sent only when every check
                // passed.
                return verifySignature
                    .then(checkOrder)
                    .then(mutateSession)
                    .then(ServerResponse.ok().bodyValue("success"));
            });
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        return null;
    }

    @Override
    public void onApplicationEvent(PaymentConfigChangedEvent event) {
        var method = event.getPaymentMethod();
        // Only events for Alipay methods evict a client. The key removed is the appId read from
        // the event's settings.
        if (Objects.equals(method.getProvider(), getProvider())) {
            var properties = AlipayProperties.from(method.getConfig().getSettings());
            apiClientCache.remove(properties.appId());
        }
    }

    private ApiClient computeApiClient(PaymentMethod paymentMethod) {
        var config = paymentMethod.getConfig();
        var properties = AlipayProperties.from(config.getSettings());
        // computeIfAbsent builds at most one client per appId. Settings changed under the same
        // appId keep using the old client until a change event evicts it.
        return apiClientCache.computeIfAbsent(properties.appId(), appId -> {
            var alipayConfig = new AlipayConfig();
            // A serverUrl ending in /gateway.do has that suffix stripped; any other value passes
            // through unchanged.
            var serverUrl = StringUtils.removeEnd(properties.serverUrl(),
                "/gateway.do"
            );
            alipayConfig.setServerUrl(serverUrl);
            alipayConfig.setAppId(properties.appId());
            alipayConfig.setPrivateKey(properties.merchantPrivateKey());
            alipayConfig.setEncryptKey(properties.encryptKey());
            alipayConfig.setAlipayPublicKey(properties.alipayPublicKey());
            var apiClient = new ApiClient();
            try {
                apiClient.setAlipayConfig(alipayConfig);
                return apiClient;
            } catch (ApiException e) {
                // The checked ApiException is wrapped so it can leave the mapping function.
                // computeIfAbsent then propagates it and stores nothing for this appId.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 统一收单下单并支付页面接口.
     */
    private Mono<PaymentInitiatePayload> initiateWebPayment(
        PaymentInitiateContext context) {
        // The product code and API method depend on the method's configured scene. PC_WEB uses the
        // page pay API and MOBILE_WEB the wap pay API. Any other scene is rejected before any
        // request is built.
        var scene = context.method().getScene();
        String productCode;
        String method;
        if (PaymentScene.PC_WEB.equals(scene)) {
            productCode = "FAST_INSTANT_TRADE_PAY"; // 支付宝：“产品码”
            method = "alipay.trade.page.pay";
        } else if (PaymentScene.MOBILE_WEB.equals(scene)) {
            productCode = "QUICK_WAP_WAY"; // 支付宝：“产品码”
            method = "alipay.trade.wap.pay";
        }  else {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.alipay.unsupportedPaymentScene",
                new Object[] {scene.name()},
                "Unsupported payment scene for web payment"
            ));
        }

        // Building the request and calling pageExecute happen on subscription inside fromCallable.
        // Unlike the query and precreate paths, no scheduler is applied here.
        return Mono.fromCallable(() -> {
            var bizContent = new HashMap<String, Object>();
            bizContent.put("out_trade_no", context.order().getOrderCode());
            bizContent.put("total_amount", context.amount());
            // The subject and every goods name pass through sanitizeText. A null description or
            // item title would throw inside the callable and surface as an error signal.
            bizContent.put("subject", sanitizeText(context.description()));
            bizContent.put("product_code", productCode); // 支付产品码

            var goodsDetails = context.orderItems()
                .stream()
                .map(orderItem -> {
                    var goodsDetail = new HashMap<String, Object>();
                    goodsDetail.put("goods_id", orderItem.getProductVariantId());
                    goodsDetail.put("goods_name", sanitizeText(orderItem.getItemTitle()));
                    goodsDetail.put("quantity", orderItem.getQuantity());
                    goodsDetail.put("price", orderItem.getUnitPrice());
                    return goodsDetail;
                })
                .toList();
            bizContent.put("goods_detail", goodsDetails);
            // Requests a 30-minute payment timeout for the trade.
            bizContent.put("timeout_express", "30m");

            var bizParams = new HashMap<String, Object>();
            bizParams.put("biz_content", bizContent);
            // return_url is sent only when one was provided, while notify_url is always put into
            // the parameters.
            if (context.returnUrl() != null) {
                bizParams.put("return_url", context.returnUrl());
            }
            bizParams.put("notify_url", context.notifyUrl());

            var apiClient = computeApiClient(context.method());
            var api = new GenericExecuteApi(apiClient);
            // The string returned by pageExecute is passed to the client unchanged as the page
            // redirection data of a FORM response.
            var form = api.pageExecute(method, "POST", bizParams);

            var payload = PaymentInitiateGatewayPayload.builder()
                .alipay(
                    PaymentInitiateAlipayPayload.builder()
                        .pageRedirectionData(form)
                        .build()
                )
                .build();
            return PaymentInitiatePayload.builder()
                .success(true)
                .responseType(PaymentResponseType.FORM)
                .payload(payload)
                .build();
        });
    }

    /**
     * Creates a precreated trade whose QR code expires after two hours.
     */
    private Mono<PaymentInitiatePayload> initiateQrCodePayment(
        PaymentInitiateContext context) {
        // Client resolution and request building run when this method is called; only precreate
        // itself waits for subscription.
        var apiClient = computeApiClient(context.method());
        var api = new AlipayTradeApi(apiClient);
        var goodsDetails = context.orderItems().stream()
            .map(orderItem -> {
                var goodsDetail = new GoodsDetail();
                // Goods here are identified by the SKU code from the variant snapshot, and unit
                // prices and the total are sent as strings.
                goodsDetail.setGoodsId(orderItem.getProductVariantSnapshot().getSkuCode());
                goodsDetail.setGoodsName(orderItem.getItemTitle());
                goodsDetail.setQuantity(orderItem.getQuantity());
                goodsDetail.setPrice(orderItem.getUnitPrice().toString());
                return goodsDetail;
            })
            .toList();
        // The "2h" QR code timeout matches the expireAt set just below, so the session expires
        // together with the QR code.
        var request = new AlipayTradePrecreateModel()
            .outTradeNo(context.order().getOrderCode())
            .totalAmount(context.amount().toString())
            .subject(context.description())
            .productCode("QR_CODE_OFFLINE") // 支付宝：“产品码”
            .goodsDetail(goodsDetails)
            .notifyUrl(context.notifyUrl())
            .qrCodeTimeoutExpress("2h");
        // expireAt is set before the gateway call, so it stays on the session even if precreate
        // later fails.
        context.session().setExpireAt(clock.instant().plus(Duration.ofHours(2)));
        return Mono.fromCallable(() -> api.precreate(request))
            .subscribeOn(this.scheduler)
            .doOnNext(result -> {
                // The whole precreate result is kept on the session as JSON. Only the QR code URL
                // and the out trade number reach the client payload.
                context.session().setGatewayPayload(result.toJson());
            })
            .map(result -> PaymentInitiateAlipayPayload.builder()
                .qrCode(PaymentInitiateAlipayPayload.AlipayQrCodeResponse.builder()
                    .url(result.getQrCode())
                    .outTradeNo(result.getOutTradeNo())
                    .build())
                .build()
            )
            .map(alipayPayload -> PaymentInitiatePayload.builder()
                .payload(PaymentInitiateGatewayPayload.builder()
                    .alipay(alipayPayload)
                    .build()
                )
                .responseType(PaymentResponseType.QRCODE_URL)
                .build());
    }

    /**
     * Sanitizes the given description for display in the payment form.
     *
     * @param description the raw description
     * @return the sanitized description
     */
    private static String sanitizeText(String description) {
        // Removes every slash, equals sign, ampersand, plus sign and whitespace character. For
        // example, "A & B=1" becomes "AB1".
        description = description.replaceAll("[/=&\\s+]", "");
        // Text longer than 256 characters is cut to 253 characters plus three dots, exactly 256. A
        // 300-character text therefore becomes 256 characters.
        if (description.length() > 256) {
            description = description.substring(0, 253) + "...";
        }
        return description;
    }

    @Builder
    record AlipayProperties(
        @NotBlank String appId,
        @NotBlank String merchantPrivateKey,
        @NotBlank String alipayPublicKey,
        String encryptKey,
        @NotBlank String serverUrl) {

        static AlipayProperties from(Map<String, Object> settings) {
            return AlipayProperties.builder()
                .appId(StringUtils.trim(Objects.toString(settings.get("appId"), null)))
                .merchantPrivateKey(
                    StringUtils.trim(Objects.toString(settings.get("merchantPrivateKey"), null)))
                .alipayPublicKey(
                    StringUtils.trim(Objects.toString(settings.get("alipayPublicKey"), null)))
                .encryptKey(StringUtils.trim(Objects.toString(settings.get("encryptKey"), null)))
                .serverUrl(StringUtils.trim(Objects.toString(settings.get("serverUrl"), null)))
                .build();
        }
    }

    // 交易状态：WAIT_BUYER_PAY（交易创建，等待买家付款）、TRADE_CLOSED（未付款交易超时关闭，或支付完成后全额退款）、
    // TRADE_SUCCESS（交易支付成功）、TRADE_FINISHED（交易结束，不可退款）
    enum TradeStatus {
        /**
         * Constant names must equal the gateway's trade status strings exactly, because both
         * handlers look them up with valueOf.
         */
        WAIT_BUYER_PAY,
        TRADE_CLOSED,
        TRADE_SUCCESS,
        TRADE_FINISHED
    }

}
