/*
 * Connects the shop's payment flow to WeChat Pay's Native (QR code) API. Each entry point turns
 * the payment method's stored settings into WechatPayProperties, then into an SDK config cached
 * per merchant ID, and runs the blocking SDK call on a bounded elastic scheduler. Initiation
 * returns a code URL to show as a QR code, and reconciliation queries the trade by the order code.
 * Callbacks verify and decrypt the notification, check its order code and amount, and then update
 * the session. A config-change event evicts the cached config, and bean shutdown stops the SDK's
 * certificate service.
 */
package run.halo.app.ecommerce.payment;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.certificate.AutoCertificateService;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;

import jakarta.validation.constraints.NotBlank;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.http.codec.CodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.exception.BadRequestException;

/**
 * Registered as a Spring component, so it receives PaymentConfigChangedEvent and its destroy hook
 * runs when the context shuts down.
 */
@Component
@Slf4j
@RequiredArgsConstructor
class WechatPayPaymentMethodProvider implements PaymentMethodProvider,
    ApplicationListener<PaymentConfigChangedEvent>, DisposableBean {

    private final Validator validator;

    /**
     * Supplies the HTTP message readers used to build a ServerRequest over the raw exchange in
     * handleCallback.
     */
    private final CodecConfigurer codecConfigurer;

    /**
     * Not final, so the time source for paidAt can be replaced. It defaults to UTC system time.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * The SDK makes blocking HTTP calls, so each one is moved onto this scheduler instead of
     * running on the reactive event loop.
     */
    private final Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * Keyed by merchant ID. computeConfig builds one SDK config per merchant on first use, and
     * onApplicationEvent drops it.
     */
    private final ConcurrentMap<String, RSAAutoCertificateConfig> configCache =
        new ConcurrentHashMap<>();

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.WECHAT_PAY;
    }

    @Override
    public String getDisplayName() {
        return "微信支付";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/wechat-pay.svg";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB);
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        // Detects the caller's scene from the request. PC_WEB is the only scene listed, so any
        // other detected scene yields false.
        return getSupportedScenes().contains(PaymentSceneDetector.detect(exchange));
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // FormKit-style schema. Each name matches a key that WechatPayProperties.fromSettings
        // reads, so renaming one side breaks the other.
        return List.of(
            Map.of("name", "appId",
                "$formkit", "text",
                "label", "应用 ID",
                "validation", "required"),
            Map.of("name", "merchantId",
                "$formkit", "text",
                "label", "商户号",
                "validation", "required"),
            Map.of("name", "merchantPrivateKey",
                "$formkit", "code",
                "label", "商户私钥",
                "height", "200px",
                "validation", "required"),
            Map.of("name", "merchantSerialNumber",
                "$formkit", "text",
                "label", "商户证书序列号",
                "validation", "required"),
            Map.of("name", "apiV3Key",
                "$formkit", "password",
                "label", "API V3 密钥",
                "validation", "required")
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        Map<String, Object> settings = config.getSettings();
        // A missing key becomes a null field, which the @NotBlank constraints report as an error
        // rather than failing here.
        WechatPayProperties properties = WechatPayProperties.fromSettings(settings);
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        // Reuses the cached config for this merchant ID if one exists. Changed keys under an
        // unchanged merchant ID take effect only after the config-change event evicts the entry.
        var config = computeConfig(properties);

        var responseType = context.preferredResponseType();
        // handle different response types
        if (PaymentResponseType.QRCODE_URL.equals(responseType)) {
            return handleNativePay(context, config, properties);
        }

        return Mono.error(() -> new BadRequestException(
            "problemDetail.ecommerce.wechatpay.unsupportedResponseType",
            new Object[] {responseType}, "Unsupported payment response type")
        );
    }

    private Mono<PaymentInitiatePayload> handleNativePay(PaymentInitiateContext context,
        Config config, WechatPayProperties properties) {

        var req = new PrepayRequest();
        var amount = new Amount();
        // Converts yuan to integer fen: 12.34 becomes 1234. Anything past two decimals is
        // truncated, so 12.345 also becomes 1234.
        amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
        amount.setCurrency("CNY");
        req.setAmount(amount);
        req.setAppid(properties.appId());
        req.setMchid(properties.merchantId());
        req.setDescription(context.description());
        // Use order code as the reference(out_trade_no) in external system.
        req.setOutTradeNo(context.order().getOrderCode());
        req.setNotifyUrl(context.notifyUrl());

        // A new service is built on each call from the cached config.
        var nativePayService = new NativePayService.Builder().config(config).build();
        // fromCallable defers the prepay request until subscription and turns SDK exceptions into
        // error signals.
        return Mono.fromCallable(() -> nativePayService.prepay(req))
            .subscribeOn(scheduler)
            .map(res -> {
                var nativePayPayload =
                    PaymentInitiateWechatPayPayload.WechatPayNativeResponse.builder()
                        .codeUrl(res.getCodeUrl())
                        .build();
                return PaymentInitiatePayload.builder()
                    .success(true)
                    .responseType(PaymentResponseType.QRCODE_URL)
                    .payload(PaymentInitiateGatewayPayload.builder()
                        .wechatPay(PaymentInitiateWechatPayPayload.builder()
                            .nativePay(nativePayPayload)
                            .build())
                        .build())
                    .build();
            });
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        var order = context.order();
        log.debug("Reconciling WeChat Pay payment for order {}", order.getOrderCode());

        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        var config = computeConfig(properties);

        var nativePayService = new NativePayService.Builder().config(config).build();
        var request = new QueryOrderByOutTradeNoRequest();
        // Queries by the same order code that handleNativePay sent as out_trade_no, so both calls
        // refer to the same trade.
        request.setOutTradeNo(order.getOrderCode());
        request.setMchid(properties.merchantId());
        return Mono.fromCallable(() -> nativePayService.queryOrderByOutTradeNo(request))
            .subscribeOn(scheduler)
            .doOnNext(transaction -> reconcileTransaction(context.session(), transaction))
            .then();
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        // Wraps the exchange so the body can be read as a String. Signature checks need the exact
        // raw text.
        var request = ServerRequest.create(exchange, codecConfigurer.getReaders());
        return request.bodyToMono(String.class)
            .flatMap(bodyString -> {
                var signature = request.headers().firstHeader("Wechatpay-Signature");
                var timestamp = request.headers().firstHeader("Wechatpay-Timestamp");
                var nonce = request.headers().firstHeader("Wechatpay-Nonce");
                var serial = request.headers().firstHeader("Wechatpay-Serial");
                var signType = request.headers().firstHeader("Wechatpay-Signature-Type");
                // Gathers the Wechatpay-* headers and the body that NotificationParser needs to
                // check the signature. A missing header arrives here as null and is passed on as
                // is.
                var requestParam = new RequestParam.Builder()
                    .nonce(nonce)
                    .timestamp(timestamp)
                    .signature(signature)
                    .signType(signType)
                    .serialNumber(serial)
                    .body(bodyString)
                    .build();
                if (log.isDebugEnabled()) {
                    log.debug("WeChat Pay notification received: headers={}, body={}",
                        request.headers().asHttpHeaders(), bodyString);
                }
                var settings = context.method().getConfig().getSettings();
                var properties = WechatPayProperties.fromSettings(settings);
                var config = computeConfig(properties);
                var parser = new NotificationParser(config);
                // Parsing checks the notification's signature with the merchant's config and
                // decrypts the resource into a Transaction. A failure surfaces as an error, so no
                // OK response is built.
                return Mono.fromCallable(
                    () -> parser.parse(requestParam, Transaction.class)
                ).subscribeOn(scheduler);
            })
            .flatMap(transaction -> {
                var order = context.order();
                log.info("Received WeChat Pay notification for transaction {} for order {}",
                    transaction.getTransactionId(), order.getOrderCode());
                if (log.isDebugEnabled()) {
                    log.debug("Transaction details: {}", transaction);
                }
                // Rejects a notification whose out_trade_no differs from the order that the
                // callback context resolved.
                if (!Objects.equals(order.getOrderCode(), transaction.getOutTradeNo())) {
                    log.error("Order code mismatch: expected {}, but got {} from WeChat Pay "
                            + "notification.", order.getOrderCode(), transaction.getOutTradeNo());
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.orderCodeMismatch",
                        new Object[] {order.getOrderCode(), transaction.getOutTradeNo()},
                        "Order code mismatch in WeChat Pay notification"));
                }
                var gotTotal = transaction.getAmount().getTotal();
                var session = context.session();
                // The expected total is derived the same way as at prepay. For example, a session
                // amount of 8.50 gives 850, which must equal the fen total reported.
                var expectedTotal = session.getAmount().scaleByPowerOfTen(2).intValue();
                if (!Objects.equals(gotTotal, expectedTotal)) {
                    log.error("Payment amount mismatch for order {}: expected {}, but got {} from"
                            + " WeChat Pay notification.", order.getOrderCode(), expectedTotal,
                        gotTotal);
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.amountMismatch",
                        new Object[] {order.getOrderCode(), expectedTotal, gotTotal},
                        "Payment amount mismatch in WeChat Pay notification"));
                }
                // Runs only after both checks pass. The 200 response is returned only after this
                // in-memory session update.
                reconcileTransaction(session, transaction);
                return ServerResponse.ok().build();
            });
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        return null;
    }

    @Override
    public void onApplicationEvent(PaymentConfigChangedEvent event) {
        var paymentMethod = event.getPaymentMethod();
        // Events arrive for payment methods of any provider. Only WeChat Pay methods touch this
        // cache.
        if (!Objects.equals(paymentMethod.getProvider(), getProvider())) {
            return;
        }

        var settings = paymentMethod.getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        // Drop the cached config so the next call picks up the new settings.
        configCache.computeIfPresent(properties.merchantId(), (merchantId, oldConfig) -> {
            // Returning null from computeIfPresent removes the cache entry. Alongside it, the
            // SDK's RSA certificate registration for that merchant ID is dropped.
            AutoCertificateService.unregister(merchantId, "RSA");
            return null;
        });
    }

    /**
     * Shared by reconcilePayment and handleCallback. It mutates the session in place and does
     * nothing once the session is SUCCESS.
     */
    private void reconcileTransaction(PaymentSession session, Transaction transaction) {
        var tradeState = transaction.getTradeState();
        // A session already marked SUCCESS is never overwritten, so a late or repeated
        // notification or query leaves it as is.
        if (!PaymentSessionStatus.SUCCESS.equals(session.getStatus())) {
            // The trade number and raw payload are recorded for any trade state, even one that
            // leaves the status unchanged.
            session.setGatewayTradeNo(transaction.getTransactionId());
            session.setGatewayNotifyPayload(transaction.toString());
            // SUCCESS marks the session paid at the current clock time and CLOSED cancels it.
            // Every other state leaves the status as it was.
            switch (tradeState) {
                case SUCCESS -> {
                    session.setStatus(PaymentSessionStatus.SUCCESS);
                    session.setPaidAt(clock.instant());
                }
                case CLOSED -> session.setStatus(PaymentSessionStatus.CANCELLED);
                default -> {
                }
            }
        }
    }

    /**
     * Bean-validated view of the settings map. Every field must be non-blank for validateSettings
     * to report no errors.
     */
    @Builder
    record WechatPayProperties(
        @NotBlank String appId,
        @NotBlank String merchantId,
        @NotBlank String merchantPrivateKey,
        @NotBlank String merchantSerialNumber,
        @NotBlank String apiV3Key
    ) {

        /**
         * Each value is cast to String, so a setting of another type throws ClassCastException
         * instead of producing a validation error.
         */
        public static WechatPayProperties fromSettings(Map<String, Object> settings) {
            return WechatPayProperties.builder()
                .appId((String) settings.get("appId"))
                .merchantId((String) settings.get("merchantId"))
                .merchantPrivateKey((String) settings.get("merchantPrivateKey"))
                .merchantSerialNumber((String) settings.get("merchantSerialNumber"))
                .apiV3Key((String) settings.get("apiV3Key"))
                .build();
        }
    }

    private RSAAutoCertificateConfig computeConfig(
        WechatPayProperties properties) {
        // computeIfAbsent makes a cache hit depend on the merchant ID alone. On a hit, the other
        // fields in properties are ignored and the existing config is returned.
        return configCache.computeIfAbsent(properties.merchantId(),
            merchantId -> new RSAAutoCertificateConfig.Builder()
                .merchantId(properties.merchantId())
                .privateKey(properties.merchantPrivateKey())
                .merchantSerialNumber(properties.merchantSerialNumber())
                .apiV3Key(properties.apiV3Key())
                .build());
    }

    @Override
    public void destroy() throws Exception {
        // Calls the SDK's static AutoCertificateService.shutdown when the context shuts down. It
        // is not tied to any one merchant's config.
        AutoCertificateService.shutdown();
    }

}
