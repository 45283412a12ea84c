/*
 * End-to-end payment tests on a random-port server. They cover admin management of payment
 * methods, starting a payment for an order, the customer's session endpoints, gateway callbacks
 * for each provider, and expiry of sessions. Fixtures are written straight through the
 * repositories with block(), while payments start through PaymentService. Published events are
 * captured by listeners that events adds to the application context. The EASY_PAY server URL
 * points back at this test server under /easypay, and the MD5 and RSA2 signatures are built here
 * with the same keys the methods are configured with.
 */
package run.halo.app.ecommerce.payment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.alipay.v3.util.AlipaySignature;
import com.stripe.Stripe;
import com.stripe.net.Webhook;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.StatusAssertions;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.schedule.PaymentSessionScheduler;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class PaymentsTest {

    /**
     * Per-session callback path. postForm fills {code} as a URI template, and easyPayNotice fills
     * it with a plain replace.
     */
    static final String CALLBACK = "/apis/api.ecommerce.halo.run/v1alpha1/payment-sessions/{code}/callback";

    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    /**
     * Goes both into the EASY_PAY settings and into easyPaySign, so the signatures made here match
     * what the server checks.
     */
    static final String EASY_PAY_KEY = "easy-pay-key";

    /**
     * A complete bank transfer config; dropping the two account fields makes creation fail
     * validation.
     */
    static final Map<String, Object> BANK = Map.of("bankName", "ICBC", "accountName", "Shop", "accountNumber", "6222");

    @Autowired
    WebTestClient webClient;

    @Autowired
    PaymentMethodService paymentMethodService;

    @Autowired
    PaymentService paymentService;

    @Autowired
    CustomerService customerService;

    @Autowired
    PaymentSessionScheduler paymentSessionScheduler;

    @Autowired
    PaymentSessionRepository paymentSessionRepository;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    OrderItemRepository orderItemRepository;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    DatabaseClient databaseClient;

    @Autowired
    ConfigurableApplicationContext context;

    /**
     * The random port the server listens on, used to point EASY_PAY back at this server.
     */
    @LocalServerPort
    int port;

    @Test
    void adminManagesPaymentMethods() {
        // The listener is registered before the methods are created so that their change events
        // are caught.
        var changed = events(PaymentConfigChangedEvent.class);
        var easyPay = createMethod(PaymentProvider.EASY_PAY, easyPaySettings());
        var bank = createMethod(PaymentProvider.BANK_TRANSFER, BANK);
        assertThat(changed).extracting(event -> event.getPaymentMethod().getId()).contains(easyPay.id(), bank.id());
        // block() rethrows the error signal, so a validation failure surfaces as the thrown
        // exception. Missing account fields fail for BANK_TRANSFER, and a lone appId fails for
        // ALIPAY.
        assertThatThrownBy(() -> createMethod(PaymentProvider.BANK_TRANSFER, Map.of("bankName", "ICBC")))
            .isInstanceOf(RequestBodyValidationException.class);
        assertThatThrownBy(() -> createMethod(PaymentProvider.ALIPAY, Map.of("appId", "2021")))
            .isInstanceOf(RequestBodyValidationException.class);

        var update = request(PaymentProvider.BANK_TRANSFER, BANK);
        update.setName("Wire");
        update.setEnabled(false);
        // The update renames and disables the bank method; the response already shows it disabled.
        assertThat(paymentMethodService.update(bank.id(), update).block().enabled()).isFalse();
        // Two creates and this update make three events, so the refused creates above published
        // none.
        assertThat(changed).hasSize(3);
        assertThatThrownBy(() -> paymentMethodService.update(bank.id(),
            request(PaymentProvider.BANK_TRANSFER, Map.of("bankName", "ICBC"))).block())
            .isInstanceOf(RequestBodyValidationException.class);
        // Changing the provider on update is refused with BadRequestException, while bad settings
        // for the same provider give a validation error.
        assertThatThrownBy(() -> paymentMethodService.update(bank.id(),
            request(PaymentProvider.PAYMENT_QRCODE, Map.of("imageUrl", "https://img.example/pay.png"))).block())
            .isInstanceOf(BadRequestException.class);
        // The display name comes from the provider, not from the name the admin gave.
        assertThat(paymentMethodService.getById(bank.id()).block())
            .extracting(PaymentMethodResponse::name, PaymentMethodResponse::providerDisplayName)
            .containsExactly("Wire", "银行转账");
        assertThat(paymentMethodService.listAll().map(PaymentMethodResponse::id).collectList().block())
            .contains(easyPay.id(), bank.id());
        // Every PaymentProvider value is offered, each exactly once in some order.
        assertThat(paymentMethodService.listProviders().map(PaymentProviderResponse::provider).collectList().block())
            .containsExactlyInAnyOrder(PaymentProvider.values());

        // Expects a sales channel with code ONLINE_STORE to exist already.
        var channel = databaseClient.sql("SELECT id FROM sales_channels WHERE code = 'ONLINE_STORE'")
            .map(row -> row.get("id", Long.class)).one().block();
        paymentMethodService.configureForSalesChannel(channel, List.of(easyPay.id(), bank.id())).block();
        // An unknown method id fails the whole channel configuration with NotFoundException.
        assertThatThrownBy(() -> paymentMethodService.configureForSalesChannel(channel, List.of(-1L)).block())
            .isInstanceOf(NotFoundException.class);
        // Every method here has scene PC_WEB. A desktop user agent sees only the enabled EASY_PAY
        // method, since the bank method was disabled above. A mobile user agent sees none of them.
        assertThat(paymentMethodService.listBySalesChannelPublic(channel, exchange("Mozilla/5.0 (X11; Linux)"))
            .map(PaymentMethodPublicResponse::getId).collectList().block()).containsExactly(easyPay.id());
        assertThat(paymentMethodService.listBySalesChannelPublic(channel, exchange("Mozilla/5.0 (iPhone)"))
            .collectList().block()).isEmpty();

        paymentMethodService.delete(bank.id()).block();
        // After deletion, a lookup fails with BadRequestException rather than NotFoundException.
        assertThatThrownBy(() -> paymentMethodService.getById(bank.id()).block())
            .isInstanceOf(BadRequestException.class);
    }

    @Test
    void customerPaysAnOrder() {
        var customer = newCustomer();
        var order = newOrder(customer, "12.30");
        var easyPay = createMethod(PaymentProvider.EASY_PAY, easyPaySettings());
        var bank = createMethod(PaymentProvider.BANK_TRANSFER, BANK);

        // QRCODE_URL asks for a QR code URL, which points at the configured EASY_PAY server.
        var qrCode = pay(order, easyPay.id(), PaymentResponseType.QRCODE_URL);
        assertThat(qrCode.payload().payload().easyPay().qrCode().qrcodeUrl()).startsWith(easyPayServer() + "/pay/");
        var redirect = pay(order, easyPay.id(), PaymentResponseType.REDIRECT_URL);
        // Paying again with the same method reuses the pending session, even though a different
        // response type is asked for.
        assertThat(redirect.sessionCode()).isEqualTo(qrCode.sessionCode());
        // The redirect carries the order code as out_trade_no and the total with two decimals,
        // 12.30.
        assertThat(redirect.payload().payload().easyPay().redirectUrl()).startsWith(easyPayServer() + "/submit.php?")
            .contains("out_trade_no=" + order.getOrderCode(), "money=12.30", "sign_type=MD5");
        var session = paymentSessionRepository.findBySessionCode(qrCode.sessionCode()).block();
        assertThat(session.getStatus()).isEqualTo(PaymentSessionStatus.PENDING);
        // Sessions expire about 1800 seconds after creation; the lower bound leaves 100 seconds
        // for the test to run.
        assertThat(session.getExpireAt()).isBetween(Instant.now().plusSeconds(1700), Instant.now().plusSeconds(1800));

        var transfer = pay(order, bank.id(), null);
        // A different method opens a new session for the same order.
        assertThat(transfer.sessionCode()).isNotEqualTo(qrCode.sessionCode());
        // The bank transfer payload repeats the three configured account fields.
        assertThat(transfer.payload().payload().bankTransfer())
            .isEqualTo(new PaymentInitiateBankTransferPayload("ICBC", "Shop", "6222"));
        var qrcodeImage = Map.<String, Object>of("imageUrl", "https://img.example/pay.png");
        var scan = pay(order, createMethod(PaymentProvider.PAYMENT_QRCODE, qrcodeImage).id(), null);
        assertThat(scan.payload().payload().paymentQrcode().imageUrl()).isEqualTo("https://img.example/pay.png");

        // An archived order cannot be paid. After it is reopened, a PAID payment status also
        // blocks a new payment.
        order.setStatus(Order.OrderStatus.ARCHIVED);
        orderRepository.save(order).block();
        assertThatThrownBy(() -> pay(order, bank.id(), null)).isInstanceOf(BadRequestException.class);
        order.setStatus(Order.OrderStatus.OPEN);
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        orderRepository.save(order).block();
        assertThatThrownBy(() -> pay(order, bank.id(), null)).isInstanceOf(BadRequestException.class);
    }

    @Test
    void customerFollowsThePaymentSession() throws Exception {
        // Ties a customer record to the login named customer, so the uc calls made by
        // as("customer") see this customer as the owner of the sessions.
        var customer = customerService.ensureCustomerByUserId("customer").block();
        var merchantKeys = keyPair();
        var alipay = createMethod(PaymentProvider.ALIPAY, alipaySettings(merchantKeys, keyPair()));
        var order = newOrder(customer, "6.00");
        var session = pay(order, alipay.id(), PaymentResponseType.FORM).sessionCode();
        var buyer = as("customer");

        // Session details carry the order code and the provider's icon path.
        buyer.get().uri(UC + "/payment-sessions/{code}", session).exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.orderCode").isEqualTo(order.getOrderCode())
            .jsonPath("$.paymentMethodIcon").isEqualTo("/images/shop/payment/alipay.svg");
        // The status endpoint returns the bare enum name as a JSON string.
        buyer.get().uri(UC + "/payment-sessions/{code}/status", session).exchange().expectBody(String.class)
            .isEqualTo("\"PENDING\"");
        // Another signed-in user asking for this session gets 400.
        as("buyer").get().uri(UC + "/payment-sessions/{code}", session).exchange().expectStatus().isBadRequest();
        // The redirect page is a form signed with the merchant private key, so it verifies against
        // that pair's public key.
        assertThat(signedBy(redirect(buyer, session).isOk(), merchantKeys)).isTrue();
        var newKeys = keyPair();
        var update = request(PaymentProvider.ALIPAY, alipaySettings(newKeys, keyPair()));
        paymentMethodService.update(alipay.id(), update).block();
        // After the method's keys change, the same older session is signed with the new key, so
        // signing reads the method's current config when the redirect is made.
        assertThat(signedBy(redirect(buyer, session).isOk(), newKeys)).isTrue();
        var bank = createMethod(PaymentProvider.BANK_TRANSFER, BANK);
        // A bank transfer session has no gateway page to redirect to, so the request gets 400.
        redirect(buyer, pay(newOrder(customer, "2.00"), bank.id(), null).sessionCode()).isBadRequest();

        var easyPay = createMethod(PaymentProvider.EASY_PAY, easyPaySettings());
        var easyPaySession = pay(newOrder(customer, "3.00"), easyPay.id(), PaymentResponseType.QRCODE_URL).sessionCode();
        // Sync answers 204, and the session stays PENDING because nothing was paid.
        buyer.post().uri(UC + "/payment-sessions/{code}/sync", easyPaySession).exchange().expectStatus().isNoContent();
        buyer.get().uri(UC + "/payment-sessions/{code}/status", easyPaySession).exchange().expectBody(String.class)
            .isEqualTo("\"PENDING\"");
    }

    @Test
    void gatewaysReportPayments() throws Exception {
        // Collects OrderPaidEvent from here on; the final check expects exactly one per paid
        // order.
        var paid = events(OrderPaidEvent.class);
        var customer = newCustomer();

        var easyPay = createMethod(PaymentProvider.EASY_PAY, easyPaySettings());
        var easyPayOrder = newOrder(customer, "8.00");
        var easyPaySession = pay(easyPayOrder, easyPay.id(), PaymentResponseType.REDIRECT_URL).sessionCode();
        // A TreeMap keeps the parameters sorted by key, which easyPaySign needs to build the
        // signed string.
        var notice = new TreeMap<>(Map.of("pid", "1001", "name", "Mug", "money", "8.00", "type", "alipay",
            "out_trade_no", easyPayOrder.getOrderCode(), "trade_no", "T1", "trade_status", "TRADE_SUCCESS"));
        // A signature with an extra leading character fails verification and gets 400.
        webClient.get().uri(easyPayNotice(easyPaySession, notice, "0" + easyPaySign(notice))).exchange()
            .expectStatus().isBadRequest();
        // A correctly signed notice whose amount differs from the session is refused, and the
        // order stays PENDING.
        var wrongAmount = new TreeMap<>(notice);
        wrongAmount.put("money", "0.01");
        webClient.get().uri(easyPayNotice(easyPaySession, wrongAmount, easyPaySign(wrongAmount))).exchange()
            .expectStatus().isBadRequest();
        assertThat(paymentStatus(easyPayOrder)).isEqualTo(Order.OrderPaymentStatus.PENDING);
        webClient.get().uri(easyPayNotice(easyPaySession, notice, easyPaySign(notice))).exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("success");
        // Sending the same valid notice again still answers 200; the exact event list checked
        // later shows it was not paid twice.
        webClient.get().uri(easyPayNotice(easyPaySession, notice, easyPaySign(notice))).exchange()
            .expectStatus().isOk();
        assertThat(paymentStatus(easyPayOrder)).isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paymentSessionRepository.findBySessionCode(easyPaySession).block().getStatus())
            .isEqualTo(PaymentSessionStatus.SUCCESS);

        // alipayKeys stands for the gateway's key pair. Its public key goes into the settings, so
        // only notices signed with its private key verify, and one signed with a fresh pair gets
        // 400.
        var alipayKeys = keyPair();
        var alipay = createMethod(PaymentProvider.ALIPAY, alipaySettings(keyPair(), alipayKeys));
        var alipayOrder = newOrder(customer, "5.00");
        var alipaySession = pay(alipayOrder, alipay.id(), PaymentResponseType.FORM).sessionCode();
        var alipayNotice = Map.of("out_trade_no", alipayOrder.getOrderCode(), "trade_no", "A1",
            "trade_status", "TRADE_SUCCESS", "total_amount", "5.00");
        postForm(alipaySession, alipaySigned(alipayNotice, keyPair())).expectStatus().isBadRequest();
        postForm(alipaySession, alipaySigned(alipayNotice, alipayKeys)).expectStatus().isOk()
            .expectBody(String.class).isEqualTo("success");
        assertThat(paymentStatus(alipayOrder)).isEqualTo(Order.OrderPaymentStatus.PAID);

        var stripe = createMethod(PaymentProvider.STRIPE, Map.of("apiKey", "sk_test_1", "webhookSecret", "whsec_1"));
        var stripeOrder = newOrder(customer, "9.90");
        // The Stripe session is saved straight to the repository. The webhook event finds it
        // through client_reference_id, which is set to its session code.
        var stripeSession = paymentSessionRepository.save(PaymentSession.builder().orderId(stripeOrder.getId())
            .paymentMethodId(stripe.id()).sessionCode(UUID.randomUUID().toString()).amount(new BigDecimal("9.90"))
            .status(PaymentSessionStatus.PENDING).build()).block();
        // amount_total is in minor units, so 990 matches 9.90. api_version is taken from the
        // Stripe library so the event matches the version it parses.
        var event = """
            {"id": "evt_1", "object": "event", "api_version": "%s", "type": "checkout.session.completed",
             "data": {"object": {"id": "cs_1", "object": "checkout.session", "client_reference_id": "%s",
             "amount_total": 990, "status": "complete"}}}""".formatted(Stripe.API_VERSION, stripeSession.getSessionCode());
        // A signature made with a different webhook secret gets 400; one made with the configured
        // secret is accepted and marks the order PAID.
        stripeWebhook(event, Webhook.Signature.generateSignatureHeader(event, "whsec_other"))
            .expectStatus().isBadRequest();
        stripeWebhook(event, Webhook.Signature.generateSignatureHeader(event, "whsec_1")).expectStatus().isOk();
        assertThat(paymentStatus(stripeOrder)).isEqualTo(Order.OrderPaymentStatus.PAID);
        // Exactly one paid event per order, in payment order, so the repeated EASY_PAY notice
        // published nothing more.
        assertThat(paid).extracting(OrderPaidEvent::getOrderId)
            .containsExactly(easyPayOrder.getId(), alipayOrder.getId(), stripeOrder.getId());

        var bank = createMethod(PaymentProvider.BANK_TRANSFER, BANK);
        var bankOrder = newOrder(customer, "20.00");
        var bankSession = pay(bankOrder, bank.id(), null).sessionCode();
        // A bank transfer callback carries the customer's reference as outTradeNo and answers with
        // a 302 to the order page. It leaves the session AUTHORIZED, holding that reference, and
        // the order AUTHORIZING rather than PAID.
        postForm(bankSession, Map.of("outTradeNo", "REF-1")).expectStatus().isFound()
            .expectHeader().location("/uc/shop/orders/" + bankOrder.getOrderCode());
        assertThat(paymentSessionRepository.findBySessionCode(bankSession).block())
            .extracting(PaymentSession::getStatus, PaymentSession::getGatewayTradeNo)
            .containsExactly(PaymentSessionStatus.AUTHORIZED, "REF-1");
        assertThat(paymentStatus(bankOrder)).isEqualTo(Order.OrderPaymentStatus.AUTHORIZING);

        // A callback for an unknown session code answers 200 with an empty body rather than an
        // error.
        postForm("unknown-" + UUID.randomUUID(), Map.of("outTradeNo", "REF-2")).expectStatus().isOk()
            .expectBody().isEmpty();
        // A method that already has sessions cannot be deleted.
        assertThatThrownBy(() -> paymentMethodService.delete(bank.id()).block())
            .isInstanceOf(DeleteConstraintException.class);
    }

    @Test
    void expiredSessionsAreMarkedExpired() {
        var order = newOrder(newCustomer(), "1.00");
        var method = createMethod(PaymentProvider.BANK_TRANSFER, BANK);
        // Two pending sessions on one order: one expired a minute ago, one expiring in ten
        // minutes.
        var expired = session(order, method, Instant.now().minusSeconds(60));
        var open = session(order, method, Instant.now().plusSeconds(600));

        paymentSessionScheduler.cleanExpiredSessions();

        // The scheduler's work may finish after the call returns, so the status is polled for up
        // to 5 seconds.
        await().atMost(Duration.ofSeconds(5)).until(() -> status(expired) == PaymentSessionStatus.EXPIRED);
        assertThat(status(open)).isEqualTo(PaymentSessionStatus.PENDING);
    }

    private <E extends ApplicationEvent> List<E> events(Class<E> type) {
        // A thread-safe list, because events can be published on threads other than the test's.
        // The listener stays registered for the rest of the context's life.
        var events = new CopyOnWriteArrayList<E>();
        context.addApplicationListener(event -> {
            if (type.isInstance(event)) {
                events.add(type.cast(event));
            }
        });
        return events;
    }

    /**
     * Every method is enabled, uses scene PC_WEB and takes the provider's enum name as its name.
     */
    private PaymentMethodRequest request(PaymentProvider provider, Map<String, Object> settings) {
        var request = new PaymentMethodRequest();
        request.setProvider(provider);
        request.setScene(PaymentScene.PC_WEB);
        request.setName(provider.name());
        request.setConfig(settings);
        request.setEnabled(true);
        return request;
    }

    private PaymentMethodResponse createMethod(PaymentProvider provider, Map<String, Object> settings) {
        return paymentMethodService.create(request(provider, settings)).block();
    }

    private PaymentInitiateResponse pay(Order order, Long methodId, PaymentResponseType type) {
        var request = PaymentInitiateRequest.builder().paymentMethodId(methodId).preferredResponseType(type).build();
        // Pays as the order's own customer from a desktop user agent; a null type leaves the
        // response shape to the provider.
        return paymentService.initiatePayment(order.getOrderCode(), order.getCustomerId(), request,
            exchange("Mozilla/5.0")).block();
    }

    private MockServerWebExchange exchange(String userAgent) {
        // A GET for "/" whose only content that matters is the User-Agent header.
        return MockServerWebExchange.from(MockServerHttpRequest.get("/").header(HttpHeaders.USER_AGENT, userAgent));
    }

    private Customer newCustomer() {
        return customerRepository.save(Customer.builder().userId(UUID.randomUUID().toString()).build()).block();
    }

    private Order newOrder(Customer customer, String amount) {
        // The order code is a UUID without hyphens, 32 characters. The single item has quantity 1
        // and a unit price equal to the total, so the items add up to the order amount.
        var order = orderRepository.save(Order.builder().orderCode(UUID.randomUUID().toString().replace("-", ""))
            .customerId(customer.getId()).paymentStatus(Order.OrderPaymentStatus.PENDING)
            .totalAmount(new BigDecimal(amount)).build()).block();
        orderItemRepository.save(OrderItem.builder().orderId(order.getId()).itemTitle("Mug").quantity(1)
            .unitPrice(new BigDecimal(amount)).build()).block();
        return order;
    }

    private PaymentSession session(Order order, PaymentMethodResponse method, Instant expireAt) {
        // Inserts a PENDING session directly, with the expiry the caller chooses.
        return paymentSessionRepository.save(PaymentSession.builder().orderId(order.getId())
            .paymentMethodId(method.id()).sessionCode(UUID.randomUUID().toString()).amount(order.getTotalAmount())
            .status(PaymentSessionStatus.PENDING).expireAt(expireAt).build()).block();
    }

    private PaymentSessionStatus status(PaymentSession session) {
        return paymentSessionRepository.findById(session.getId()).block().getStatus();
    }

    private Order.OrderPaymentStatus paymentStatus(Order order) {
        return orderRepository.findById(order.getId()).block().getPaymentStatus();
    }

    private String easyPayServer() {
        return "http://localhost:" + port + "/easypay";
    }

    private Map<String, Object> easyPaySettings() {
        return Map.of("serverUrl", easyPayServer(), "merchantId", "1001", "merchantPrivateKey", EASY_PAY_KEY,
            "type", "alipay");
    }

    /**
     * The caller must pass the parameters sorted by key and without sign or sign_type. They are
     * joined as key=value with &, the key is appended, and the MD5 hex is taken, so {a=1, b=2}
     * signs "a=1&b=2easy-pay-key".
     */
    private String easyPaySign(Map<String, String> sortedParams) {
        var content = sortedParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
        return DigestUtils.md5DigestAsHex((content + EASY_PAY_KEY).getBytes());
    }

    private String easyPayNotice(String sessionCode, Map<String, String> params, String sign) {
        // Keeps the caller's parameter order and adds sign and sign_type last, after the signature
        // has been computed.
        var query = new LinkedHashMap<>(params);
        query.put("sign", sign);
        query.put("sign_type", "MD5");
        return CALLBACK.replace("{code}", sessionCode) + "?" + query.entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    private StatusAssertions redirect(WebTestClient client, String sessionCode) {
        // Returns the status assertions so each caller chooses the expected status; isOk() hands
        // back the response for reading the form.
        return client.get().uri(UC + "/payment-sessions/{code}/redirect?returnUrl=/shop/done", sessionCode).exchange()
            .expectStatus();
    }

    private static boolean signedBy(WebTestClient.ResponseSpec form, KeyPair merchantKeys) throws Exception {
        var html = form.expectBody(String.class).returnResult().getResponseBody();
        // Takes the query parameters of the form's action URL, URL-decoded, and then its hidden
        // inputs, HTML-unescaped. An input with the same name as a query parameter overwrites it.
        var action = Pattern.compile("action=\"([^\"]*)\"").matcher(html).results().findFirst().orElseThrow().group(1);
        var params = new HashMap<String, String>();
        UriComponentsBuilder.fromUriString(action).build().getQueryParams()
            .forEach((name, values) -> params.put(name, URLDecoder.decode(values.getFirst(), StandardCharsets.UTF_8)));
        Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html).results()
            .forEach(input -> params.put(input.group(1), HtmlUtils.htmlUnescape(input.group(2))));
        // Verifies the merged parameters as an RSA2 signature with the merchant public key,
        // base64-encoded.
        return AlipaySignature.verifyV2(params, encoded(merchantKeys.getPublic().getEncoded()), "UTF-8", "RSA2");
    }

    private WebTestClient as(String user) {
        // Test logins use the user name as the password.
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth(user, user)).build();
    }

    private WebTestClient.ResponseSpec postForm(String sessionCode, Map<String, String> form) {
        var body = new LinkedMultiValueMap<String, String>();
        form.forEach(body::add);
        // Posts a urlencoded form to the session's callback path, as the Alipay and bank transfer
        // flows do.
        return webClient.post().uri(CALLBACK, sessionCode).contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .body(BodyInserters.fromFormData(body)).exchange();
    }

    private WebTestClient.ResponseSpec stripeWebhook(String event, String signature) {
        // Stripe calls one provider-level path rather than a per-session one.
        return webClient.post().uri("/apis/api.ecommerce.halo.run/v1alpha1/payment-providers/stripe/callback")
            .header("Stripe-Signature", signature).contentType(MediaType.APPLICATION_JSON).bodyValue(event).exchange();
    }

    private static Map<String, String> alipaySigned(Map<String, String> notice, KeyPair keys) throws Exception {
        var form = new HashMap<>(notice);
        // The signature covers the notice fields alone, because sign and sign_type are added only
        // after it is computed.
        form.put("sign", AlipaySignature.sign(form, encoded(keys.getPrivate().getEncoded()), "UTF-8", "RSA2"));
        form.put("sign_type", "RSA2");
        return form;
    }

    private static KeyPair keyPair() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit RSA keys are enough for these round trips.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String encoded(byte[] key) {
        // getEncoded gives X.509 bytes for a public key and PKCS#8 bytes for a private key; both
        // are sent as base64 text.
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * The merchant private key signs outgoing requests, and the gateway public key verifies
     * incoming notices, so tests pass the two pairs in that order.
     */
    private static Map<String, Object> alipaySettings(KeyPair merchant, KeyPair alipay) {
        return Map.of("appId", "2021000000000001", "serverUrl", "https://openapi.alipay.com/gateway.do",
            "merchantPrivateKey", encoded(merchant.getPrivate().getEncoded()),
            "alipayPublicKey", encoded(alipay.getPublic().getEncoded()));
    }
}
