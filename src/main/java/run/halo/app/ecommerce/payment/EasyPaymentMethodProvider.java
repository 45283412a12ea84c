/*
 * Connects a payment method to an EasyPay-style gateway over HTTP, sending form parameters signed
 * with MD5 and the merchant key. Settings come from the payment method's settings map. They are
 * parsed into EasyPayProperties and validated before a payment starts. A payment starts in one of
 * two ways: it builds a signed redirect URL to submit.php, or it posts the same signed parameters
 * to mapi.php and turns the JSON reply into a QR code payload. Callbacks arrive as query
 * parameters and must pass field checks, the shared sign method, the order code and the session
 * amount before the session is marked successful. reconcilePayment polls api.php instead. All of
 * these paths only set fields on the PaymentSession object and never save it.
 */
package run.halo.app.ecommerce.payment;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.infra.utils.IpAddressUtils;

import tools.jackson.databind.json.JsonMapper;

/**
 * Spring bean whose Lombok constructor injects only jsonMapper and validator, because every other
 * final field has an initializer.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class EasyPaymentMethodProvider implements PaymentMethodProvider {

    /**
     * Parses gateway JSON replies into the result records. Because it is called inside Reactor
     * lambdas, a parse failure becomes an error signal in the returned Mono.
     */
    private final JsonMapper jsonMapper;

    private final Validator validator;

    /**
     * Follows HTTP redirects, so a gateway that redirects any of its three endpoints is followed
     * without extra handling.
     */
    private final HttpClient httpClient = HttpClient.create()
        .followRedirect(true);

    /**
     * Shared by the QR code initiation and the reconciliation query, both using the
     * redirect-following connector above.
     */
    private final WebClient webClient = WebClient.builder()
        .clientConnector(new ReactorClientHttpConnector(httpClient))
        .build();

    /**
     * UTC clock that supplies paidAt when a callback reports success, because the callback path
     * reads no time from the gateway.
     */
    private final Clock clock = Clock.systemUTC();

    /**
     * Bounded elastic scheduler used by handleCallback, so signature checks and session updates
     * run off the request thread.
     */
    private final Scheduler scheduler = Schedulers.boundedElastic();

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.EASY_PAY;
    }

    @Override
    public String getDisplayName() {
        return "易支付";
    }

    @Override
    public String getDescription() {
        return "易支付（ZPay）是一款流行的第三方支付平台，支持多种支付方式，包括支付宝、微信等，适用于各种电商和在线服务场景。";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/easy-pay.svg";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        // PC_WEB is the only scene, so platformSupported is true only for exchanges detected as
        // desktop web.
        return List.of(
            PaymentScene.PC_WEB
        );
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        return getSupportedScenes().contains(PaymentSceneDetector.detect(exchange));
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Each name in this admin form matches a key read by EasyPayProperties.from. serverUrl has
        // a default value, and cid has no validation because it is optional. The type options
        // store EasyPayType values, so EasyPayType.from can map the saved setting back.
        return List.of(
            Map.of(
                "$formkit", "text",
                "name", "serverUrl",
                "label", "网关地址",
                "value", "https://zpayz.cn",
                "placeholder", "请输入易支付网关地址",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "merchantId",
                "label", "商户号",
                "placeholder", "请输入商户号",
                "help", "请到易支付管理页面获取",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "password",
                "name", "merchantPrivateKey",
                "label", "商户私钥",
                "help", "请输入商户私钥",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "select",
                "name", "type",
                "label", "支付方式",
                "options", List.of(
                    Map.of("label", "支付宝",
                        "value", PaymentInitiateEasyPayPayload.EasyPayType.ALIPAY.getValue()),
                    Map.of("label", "微信",
                        "value", PaymentInitiateEasyPayPayload.EasyPayType.WECHAT.getValue())
                ),
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "cid",
                "label", "支付渠道 ID",
                "help", "支持填写多个，使用英文逗号 , 隔开，如果不填则随机调用"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // Trims the raw settings into EasyPayProperties and validates them. A missing serverUrl,
        // merchantId, merchantPrivateKey or type gives an error, while a missing cid does not.
        var properties = EasyPayProperties.from(config.getSettings());
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // Validation runs before any branching, so both response types reject a bad configuration
        // the same way.
        var config = context.method().getConfig();
        var errors = validateSettings(config);
        var request = exchange.getRequest();

        if (errors.hasErrors()) {
            // The supplier form builds the BadRequestException only on subscription, and the
            // exception carries every validation error as its message argument.
            return Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.easypay.invalidConfiguration",
                    new Object[] {errors.getAllErrors()},
                    "Invalid payment method configuration"
                )
            );
        }

        // The QR code path needs the incoming request to read the client IP. The redirect path
        // makes no network call. Any other value, including null, ends in
        // UnsupportedOperationException.
        var preferredResponseType = context.preferredResponseType();
        if (PaymentResponseType.QRCODE_URL.equals(preferredResponseType)) {
            return initiateQrCodePayment(context, request);
        }
        if (PaymentResponseType.REDIRECT_URL.equals(preferredResponseType)) {
            return handleRedirectUrlType(context);
        }
        return Mono.error(
            new UnsupportedOperationException(
                "Unsupported payment response type: " + preferredResponseType));
    }

    /**
     * Builds the signed parameter set locally and returns a URL for the browser to open, so
     * nothing is sent to the gateway here.
     */
    private Mono<PaymentInitiatePayload> handleRedirectUrlType(PaymentInitiateContext context) {
        var config = context.method().getConfig();
        var properties = EasyPayProperties.from(config.getSettings());
        // Rounds up to two decimals, so 10.001 becomes 10.01 and 10.1 becomes 10.10, which
        // toPlainString writes as "10.10". The callback applies the same rounding when it compares
        // amounts.
        var amount = context.amount().setScale(2, RoundingMode.CEILING);

        var bizContent = new LinkedMultiValueMap<String, String>();
        bizContent.add("pid", properties.merchantId);
        bizContent.add("type", properties.type);
        bizContent.add("out_trade_no", context.order().getOrderCode());
        bizContent.add("notify_url", context.notifyUrl());
        // The gateway's item name is every item title joined by commas, for example "Book,Pen".
        bizContent.add("name",
            context.orderItems().stream().map(OrderItem::getItemTitle)
                .collect(Collectors.joining(",")));
        bizContent.add("money", amount.toPlainString());

        // return_url is added only when present. A null would be dropped by sign anyway but would
        // still appear in the query string.
        if (context.returnUrl() != null) {
            bizContent.add("return_url", context.returnUrl());
        }

        if (StringUtils.isNotBlank(properties.cid)) {
            bizContent.add("cid", properties.cid);
        }

        // The signature is computed before sign and sign_type are added, so neither is part of the
        // signed string, which matches how callbacks are verified.
        var sign = sign(bizContent, properties.merchantPrivateKey);
        bizContent.add("sign", sign);
        bizContent.add("sign_type", "MD5");

        // Removes one trailing slash, matched case-insensitively, from the configured gateway URL
        // before appending submit.php. build expands URI variables with the session code, and
        // toASCIIString percent-encodes any non-ASCII characters such as item titles.
        var redirectUrl = UriComponentsBuilder.fromUriString(
                Strings.CI.removeEnd(properties.serverUrl, "/")
            )
            .pathSegment("submit.php")
            .queryParams(bizContent)
            .build(context.session().getSessionCode())
            .toASCIIString();
        return Mono.just(
            PaymentInitiatePayload.builder()
                .responseType(PaymentResponseType.REDIRECT_URL)
                .payload(
                    PaymentInitiateGatewayPayload.builder()
                        .easyPay(
                            PaymentInitiateEasyPayPayload.builder()
                                .redirectUrl(redirectUrl)
                                .type(PaymentInitiateEasyPayPayload.EasyPayType.from(
                                    properties.type))
                                .build()
                        )
                        .build()
                )
                .build()
        );
    }

    /**
     * Sends the same parameters as the redirect path plus clientip, posting them form-encoded to
     * mapi.php, and maps the JSON reply to a QR code payload.
     */
    private Mono<PaymentInitiatePayload> initiateQrCodePayment(PaymentInitiateContext context,
        ServerHttpRequest request) {
        var config = context.method().getConfig();
        var properties = EasyPayProperties.from(config.getSettings());
        var amount = context.amount().setScale(2, RoundingMode.CEILING);

        // The client address is included in the signed parameters, so it must be read before
        // signing.
        var ipAddress = IpAddressUtils.getClientIp(request);

        var bizContent = new LinkedMultiValueMap<String, String>();
        bizContent.add("pid", properties.merchantId);
        bizContent.add("type", properties.type);
        bizContent.add("out_trade_no", context.order().getOrderCode());
        bizContent.add("notify_url", context.notifyUrl());
        bizContent.add("name",
            context.orderItems().stream().map(OrderItem::getItemTitle)
                .collect(Collectors.joining(",")));
        bizContent.add("money", amount.toPlainString());
        bizContent.add("clientip", ipAddress);

        if (context.returnUrl() != null) {
            bizContent.add("return_url", context.returnUrl());
        }

        if (StringUtils.isNotBlank(properties.cid)) {
            bizContent.add("cid", properties.cid);
        }

        var sign = sign(bizContent, properties.merchantPrivateKey);
        bizContent.add("sign", sign);
        bizContent.add("sign_type", "MD5");

        return webClient.post()
            .uri(
                UriComponentsBuilder.fromUriString(
                        Strings.CI.removeEnd(properties.serverUrl, "/")
                    )
                    .pathSegment("mapi.php")
                    .build()
                    .toUri()
            )
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .body(BodyInserters.fromFormData(bizContent))
            .retrieve()
            .toEntity(String.class)
            .map(entity -> {
                // Gateway failures become an unsuccessful payload rather than an error signal,
                // leaving the caller to read errorMessage.
                var body = entity.getBody();
                if (body == null) {
                    return PaymentInitiatePayload.builder()
                        .success(false)
                        .errorMessage("Empty response from payment gateway")
                        .build();
                }
                // A malformed body throws here and surfaces as an error signal, not as an
                // unsuccessful payload.
                var response = jsonMapper.readValue(body, EasyPayResult.class);

                if (response == null) {
                    return PaymentInitiatePayload.builder()
                        .success(false)
                        .errorMessage("Invalid response from payment gateway")
                        .build();
                }

                // Only code 1 counts as accepted. Any other code returns the gateway's msg as the
                // error message.
                if (response.code != 1) {
                    log.info("EasyPay initiate payment failed: {}", response.msg);
                    return PaymentInitiatePayload.builder()
                        .success(false)
                        .errorMessage(response.msg)
                        .build();
                }
                // The gateway's qrcode becomes qrcodeUrl and its img becomes url in the returned
                // QR code payload.
                return PaymentInitiatePayload.builder()
                    .success(true)
                    .responseType(PaymentResponseType.QRCODE_URL)
                    .payload(
                        PaymentInitiateGatewayPayload.builder()
                            .easyPay(
                                PaymentInitiateEasyPayPayload.builder()
                                    .qrCode(
                                        PaymentInitiateEasyPayPayload.EasyQrCodeResponse.builder()
                                            .qrcodeUrl(response.qrcode)
                                            .url(response.img)
                                            .build()
                                    )
                                    .type(PaymentInitiateEasyPayPayload.EasyPayType.from(
                                        properties.type))
                                    .build()
                            )
                            .build()
                    )
                    .build();
            });
    }

    /**
     * MD5 signature over the non-blank parameters sorted by key, joined as
     * {@code key=value&...} and followed by the merchant key.
     */
    private String sign(MultiValueMap<String, String> bizContent, String merchantPrivateKey) {
        // Only the first value of each key is used. Keys whose first value is null, empty or
        // whitespace are dropped, so absent optional parameters such as cid or param never change
        // the signature. Sorting by key gives, for example, money, name, notify_url, out_trade_no,
        // pid, type. The merge function never triggers because map keys are already unique.
        var sortedBizContent = bizContent.entrySet()
            .stream()
            .filter(entry -> StringUtils.isNotBlank(entry.getValue().getFirst()))
            .sorted(Map.Entry.comparingByKey())
            .collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1,
                    LinkedHashMap::new));

        // Values are joined raw, without URL encoding. For example, {pid=1001, money=10.00} gives
        // "money=10.00&pid=1001" followed directly by the merchant key, with no separator.
        var signStr = sortedBizContent.entrySet()
            .stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue().getFirst())
            .collect(Collectors.joining("&"))
            + merchantPrivateKey;

        // The string is converted with the platform default charset, and the result is a
        // 32-character lowercase hex digest. Callbacks must match it exactly.
        return DigestUtils.md5DigestAsHex(signStr.getBytes());
    }

    /**
     * Queries api.php with act=order, the merchant id, the merchant key and the order code. Empty,
     * unparseable or non-1 replies are only logged and the Mono completes empty. HTTP error
     * statuses from retrieve, and JSON parse failures, propagate as errors.
     */
    @SuppressWarnings("java:S1192")
    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        var config = context.method().getConfig();
        var properties = EasyPayProperties.from(config.getSettings());

        return webClient.get()
            .uri(
                UriComponentsBuilder.fromUriString(
                        Strings.CI.removeEnd(properties.serverUrl, "/")
                    )
                    .pathSegment("api.php")
                    .queryParam("act", "order")
                    .queryParam("pid", properties.merchantId)
                    .queryParam("key", properties.merchantPrivateKey)
                    .queryParam("out_trade_no", context.order().getOrderCode())
                    .build()
                    .toUri()
            )
            .retrieve()
            .toEntity(String.class)
            .doOnNext(entity -> {
                var body = entity.getBody();
                if (body == null) {
                    log.warn("Empty response from EasyPay query API for order: {}",
                        context.order().getOrderCode());
                    return;
                }
                // A parse failure thrown here becomes the error of the returned Mono.
                var response = jsonMapper.readValue(body, EasyPayOrderResult.class);

                if (response == null) {
                    log.warn("Invalid response from EasyPay query API for order: {}",
                        context.order().getOrderCode());
                    return;
                }

                if (response.code != 1) {
                    log.warn("EasyPay query failed for order: {}, message: {}",
                        context.order().getOrderCode(), response.msg);
                    return;
                }

                // status 1 means the order has been paid
                var session = context.session();
                var tradeNo = response.tradeNo;

                // On status 1 the session is marked SUCCESS and the raw reply body is stored as
                // the notify payload, even if the session was already successful.
                if (response.status == 1) {
                    log.info("EasyPay trade successful for session id: {}", session.getId());
                    session.setStatus(PaymentSession.PaymentSessionStatus.SUCCESS);
                    session.setGatewayTradeNo(tradeNo);
                    session.setGatewayNotifyPayload(body);

                    // Set paid time if available
                    if (StringUtils.isNotBlank(response.endTime)) {
                        // Instant.parse accepts only ISO-8601 instants with a zone designator. Any
                        // other format is logged and paidAt stays unset, while the SUCCESS status
                        // set above still stands.
                        try {
                            var paidAt = Instant.parse(response.endTime);
                            session.setPaidAt(paidAt);
                        } catch (Exception e) {
                            log.warn("Failed to parse endTime: {}", response.endTime, e);
                        }
                    }
                } else {
                    // Any status other than 1 leaves the session untouched.
                    log.debug("EasyPay trade status {} for session id: {}", response.status,
                        session.getId());
                }
            })
            .then();
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        // callback parameters are included in the query parameters
        MultiValueMap<String, String> param = exchange.getRequest().getQueryParams();
        // Only the first value of each query parameter is kept. A parameter sent in the POST body
        // is not read.
        var notificationRequestParam = EasyPayRequestParam.from(param);
        var config = context.method().getConfig();
        var properties = EasyPayProperties.from(config.getSettings());
        // fromCallable turns exceptions from validation, BigDecimal parsing and enum lookup into
        // error signals, so a bad notification never reaches the flatMap.
        return Mono.fromCallable(
                () -> parseEasyPayNotification(notificationRequestParam, properties.merchantPrivateKey))
            .flatMap(transaction -> {
                Order order = context.order();
                log.info("Received EasyPay notification for order: {}, transaction: {}",
                    order.getOrderCode(), transaction.tradeNo);

                if (log.isDebugEnabled()) {
                    log.debug("Transaction details: {}", transaction);
                }

                // A validly signed notification for a different order is rejected before any
                // session field changes.
                if (!Objects.equals(order.getOrderCode(), transaction.outTradeNo)) {
                    log.error(
                        "Order code mismatch: expected {}, but got {} from Easy Pay notification.",
                        order.getOrderCode(), transaction.outTradeNo);
                    return Mono.error(
                        () -> new BadRequestException(
                            "problemDetail.ecommerce.easypay.orderCodeMismatch",
                            new Object[] {order.getOrderCode(), transaction.outTradeNo},
                            "Order code mismatch in Easy Pay notification"
                        )
                    );
                }

                // Compare the notified amount with the session amount at two decimal places
                var gotTotal = transaction.money.setScale(2, RoundingMode.CEILING);
                var session = context.session();
                var expectedTotal = session.getAmount().setScale(2, RoundingMode.CEILING);
                if (gotTotal.compareTo(expectedTotal) != 0) {
                    log.error(
                        "Payment amount mismatch for order {}: expected {}, but got {} from "
                            + "Easy Pay notification.",
                        order.getOrderCode(), expectedTotal, gotTotal);
                    return Mono.error(
                        () -> new BadRequestException(
                            "problemDetail.ecommerce.easypay.amountMismatch",
                            new Object[] {expectedTotal, gotTotal},
                            "Payment amount mismatch in Easy Pay notification"
                        )
                    );
                }

                // The session is updated before the reply. The plain "success" body is the
                // acknowledgement sent back to the gateway.
                reconcileTransaction(session, transaction);
                return ServerResponse.ok().bodyValue("success");
            })
            .subscribeOn(scheduler);
    }

    /**
     * Repeat notifications for a session already in SUCCESS change nothing. TRADE_FAIL records the
     * trade number and payload but keeps the current status. The stored payload is the parsed
     * record's toString, not the raw query, and paidAt comes from the clock.
     */
    private void reconcileTransaction(PaymentSession session, EasyPayTransaction transaction) {
        var tradeState = transaction.tradeStatus;
        // reconcile transaction if the session status is not in success
        if (!PaymentSession.PaymentSessionStatus.SUCCESS.equals(session.getStatus())) {
            session.setGatewayTradeNo(transaction.tradeNo);
            session.setGatewayNotifyPayload(transaction.toString());
            if (tradeState == EasyPayTransactionStatus.TRADE_SUCCESS) {
                session.setStatus(PaymentSession.PaymentSessionStatus.SUCCESS);
                session.setPaidAt(clock.instant());
            }
        }
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        // Always fails, so callers get an error signal for every close attempt.
        return Mono.error(
            new UnsupportedOperationException("EasyPay 暂不支持关闭支付操作"));
    }

    /**
     * Validation runs first, so money and trade_status are known to be non-blank before
     * conversion. BigDecimal still throws on non-numeric text such as "ten", and valueOf throws
     * unless trade_status is exactly TRADE_SUCCESS or TRADE_FAIL.
     */
    private EasyPayTransaction parseEasyPayNotification(EasyPayRequestParam requestParam,
        String merchantPrivateKey) {
        validateRequest(requestParam, merchantPrivateKey);
        return EasyPayTransaction.builder()
            .pid(requestParam.pid)
            .name(requestParam.name)
            .money(new BigDecimal(requestParam.money))
            .outTradeNo(requestParam.outTradeNo)
            .tradeNo(requestParam.tradeNo)
            .param(requestParam.param)
            .tradeStatus(EasyPayTransactionStatus.valueOf(requestParam.tradeStatus))
            .type(PaymentInitiateEasyPayPayload.EasyPayType.from(requestParam.type))
            .sign(requestParam.sign)
            .sign_type(requestParam.sign_type)
            .build();
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a request with neither sign nor
     * sign_type reports only the sign_type error. sign_type must be non-blank, but its value is
     * not compared to anything.
     */
    private void validateRequest(EasyPayRequestParam requestParam,
        String merchantPrivateKey) {
        if (Objects.isNull(requestParam)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.requestParamsEmpty",
                null,
                "Verify EasyPay notification request parameters failed: request "
                    + "parameters is empty"
            );
        }
        if (StringUtils.isBlank(requestParam.sign_type)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.signTypeBlank",
                null,
                "Verify EasyPay notification request parameters failed: sign_type is blank"
            );
        }
        if (StringUtils.isBlank(requestParam.sign)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.signBlank",
                null,
                "Verify EasyPay notification request parameters failed: sign is blank"
            );
        }
        if (StringUtils.isBlank(requestParam.outTradeNo)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.outTradeNoBlank",
                null,
                "Verify EasyPay notification request parameters failed: out_trade_no is blank"
            );
        }
        if (StringUtils.isBlank(requestParam.money)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.moneyBlank",
                null,
                "Verify EasyPay notification request parameters failed: money is blank"
            );
        }
        if (StringUtils.isBlank(requestParam.tradeStatus)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.tradeStatusBlank",
                null,
                "Verify EasyPay notification request parameters failed: trade_status is blank"
            );
        }
        if (StringUtils.isBlank(requestParam.type)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.typeBlank",
                null,
                "Verify EasyPay notification request parameters failed: type is blank"
            );
        }
        if (StringUtils.isBlank(merchantPrivateKey)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.merchantPrivateKeyBlank",
                null,
                "Verify EasyPay notification request parameters failed: merchant private "
                    + "key is blank"
            );
        }

        // The gateway's signed fields are rebuilt here without sign and sign_type, mirroring
        // outgoing signing. pid, name and trade_no may be null, and sign then drops them.
        var verifyParams = new LinkedMultiValueMap<String, String>();
        verifyParams.add("pid", requestParam.pid);
        verifyParams.add("name", requestParam.name);
        verifyParams.add("money", requestParam.money);
        verifyParams.add("out_trade_no", requestParam.outTradeNo);
        verifyParams.add("trade_no", requestParam.tradeNo);
        if (StringUtils.isNotBlank(requestParam.param)) {
            verifyParams.add("param", requestParam.param);
        }
        verifyParams.add("trade_status", requestParam.tradeStatus);
        verifyParams.add("type", requestParam.type);

        var expectedSign = sign(verifyParams, merchantPrivateKey);
        // The comparison is exact and case-sensitive against the lowercase hex digest, so an
        // uppercase signature fails.
        if (!Objects.equals(expectedSign, requestParam.sign)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.easypay.invalidSignature",
                null,
                "Verify EasyPay notification request parameters failed: invalid signature"
            );
        }
    }

    @Builder
    record EasyPayRequestParam(
        String pid,
        String name,
        String money,
        @JsonProperty("out_trade_no")
        String outTradeNo,
        @JsonProperty("trade_no")
        String tradeNo,
        String param,
        @JsonProperty("trade_status")
        String tradeStatus,
        String type,
        String sign,
        String sign_type
    ) {

        /**
         * Missing keys become null fields rather than errors. validateRequest decides which of
         * them are required.
         */
        public static EasyPayRequestParam from(MultiValueMap<String, String> requestParam) {
            return EasyPayRequestParam.builder()
                .pid(requestParam.getFirst("pid"))
                .name(requestParam.getFirst("name"))
                .money(requestParam.getFirst("money"))
                .outTradeNo(requestParam.getFirst("out_trade_no"))
                .tradeNo(requestParam.getFirst("trade_no"))
                .param(requestParam.getFirst("param"))
                .tradeStatus(requestParam.getFirst("trade_status"))
                .type(requestParam.getFirst("type"))
                .sign(requestParam.getFirst("sign"))
                .sign_type(requestParam.getFirst("sign_type"))
                .build();
        }
    }

    /**
     * Typed form of a verified notification. Its toString is what reconcileTransaction stores as
     * the gateway payload.
     */
    @Builder
    @SuppressWarnings("java:S107")
    record EasyPayTransaction(
        String pid,
        String name,
        BigDecimal money,
        @JsonProperty("out_trade_no")
        String outTradeNo,
        @JsonProperty("trade_no")
        String tradeNo,
        String param,
        @JsonProperty("trade_status")
        EasyPayTransactionStatus tradeStatus,
        PaymentInitiateEasyPayPayload.EasyPayType type,
        String sign,
        String sign_type
    ) { }

    /**
     * Constant names must equal the trade_status text exactly, because parseEasyPayNotification
     * converts with valueOf.
     */
    enum EasyPayTransactionStatus {
        /**
         * 支付成功.
         */
        TRADE_SUCCESS,
        /**
         * 支付失败.
         */
        TRADE_FAIL
    }

    @Builder
    record EasyPayProperties(
        @NotBlank String serverUrl,
        @NotBlank String merchantId,
        @NotBlank String merchantPrivateKey,
        @NotBlank String type,
        String cid
    ) {

        static EasyPayProperties from(Map<String, Object> settings) {
            return EasyPayProperties.builder()
                .serverUrl(StringUtils.trim(Objects.toString(settings.get("serverUrl"), null)))
                .merchantId(StringUtils.trim(Objects.toString(settings.get("merchantId"), null)))
                .merchantPrivateKey(
                    StringUtils.trim(Objects.toString(settings.get("merchantPrivateKey"), null)))
                .type(StringUtils.trim(Objects.toString(settings.get("type"), null)))
                .cid(StringUtils.trim(Objects.toString(settings.get("cid"), "")))
                .build();
        }
    }

    /**
     * Reply from mapi.php, where code 1 means accepted. The QR code path reads only code, msg,
     * qrcode and img.
     */
    record EasyPayResult(
        int code,
        String msg,
        @JsonProperty("O_id")
        String oId,
        @JsonProperty("trade_no")
        String tradeNo,
        String payurl,
        String qrcode,
        String img
    ) {
    }

    /**
     * Reply from the api.php order query. reconcilePayment reads code, msg, trade_no, status and
     * endtime, and treats status 1 as paid.
     */
    record EasyPayOrderResult(
        int code,
        String msg,
        @JsonProperty("trade_no")
        String tradeNo,
        @JsonProperty("out_trade_no")
        String outTradeNo,
        @JsonProperty("type")
        String type,
        @JsonProperty("pid")
        String pid,
        @JsonProperty("addtime")
        String addTime,
        @JsonProperty("endtime")
        String endTime,
        String name,
        String money,
        int status,
        String param,
        String buyer
    ) {
    }
}
