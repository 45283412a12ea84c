/*
 * Drives orders end to end against the running application. Checkout contexts built from cart or
 * buy-now payloads become orders through OrderService, admin calls move them through payment, and
 * daily statistics are read both from OrderStatisticsService and over HTTP from the console
 * endpoint. Each test makes its own customer and variants with the helpers at the bottom, so tests
 * share the database but not their rows. The Spring context is shared too, so the statistics clock
 * that one test swaps is put back in a finally block.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.Pageable;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;

/**
 * A real port is needed because daily() calls the console statistics API over HTTP through
 * WebTestClient.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class OrdersTest {

    @Autowired
    CheckoutService checkoutService;

    @Autowired
    OrderService orderService;

    @Autowired
    AdminOrderService adminOrderService;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    CartItemRepository cartItemRepository;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository productVariantRepository;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    UserAddressRepository userAddressRepository;

    @Autowired
    PaymentMethodRepository paymentMethodRepository;

    @Autowired
    PaymentSessionRepository paymentSessionRepository;

    @Autowired
    ConfigurableApplicationContext applicationContext;

    @Autowired
    WebTestClient webClient;

    @Autowired
    OrderStatisticsService orderStatisticsService;

    /**
     * A cart checkout must price the items, trim the notes, save the address, deduct stock and
     * empty the cart; a later buy-now asking for more than is left must fail without touching
     * stock.
     */
    @Test
    void cartCheckoutBecomesAnOrderBehindTheLicence() {
        var customer = customer();
        // Both variants cost 10, so 2 of the first and 1 of the second total 2 × 10 + 1 × 10 = 30,
        // and the first variant's stock falls from 3 to 1.
        var first = variant(3);
        var second = variant(5);
        var cartItems = cartItemRepository.saveAll(List.of(cartItem(customer, first, 2), cartItem(customer, second, 1)))
            .map(CartItem::getId).collectList().block();
        // Cart-sourced payloads carry only the cart item id, in the last slot; buy-now payloads
        // instead give the variant id and quantity.
        var context = checkoutService.createContext(customer, new PrepareCheckoutRequest(CheckoutSource.CART,
            cartItems.stream().map(id -> new CheckoutItemPayload(null, null, null, id)).toList(), null)).block();
        context.setUserAddress(address());
        context.setSaveAsNewAddress(true);
        context.setCustomerNotes("  Leave at the door ");

        var order = orderService.createOrder(customer, context).block().order();
        // The cart rows are checked only after this clean-up, so the last assertion holds whether
        // createOrder or cleanUpContext deletes them.
        checkoutService.cleanUpContext(MockServerWebExchange.from(MockServerHttpRequest.get("/")), context).block();

        assertThat(order.status()).isEqualTo(Order.OrderStatus.OPEN);
        assertThat(order.totalAmount()).isEqualByComparingTo("30");
        assertThat(order.customerNotes()).isEqualTo("Leave at the door");
        assertThat(order.items()).hasSize(2);
        assertThat(order.shippingAddress().getProvince()).isNotBlank();
        assertThat(userAddressRepository.findAllByCustomerIdOrderByUpdatedAtDesc(customer).count().block())
            .isOne();
        assertThat(productVariantRepository.findById(first).block().getStock()).isOne();
        assertThat(cartItemRepository.findAllById(cartItems).count().block()).isZero();

        // The second variant started at 5 and one unit went into the cart order, leaving 4;
        // deducting 2 more leaves 2, so asking for 3 must fail.
        var buyNow = checkoutService.createContext(customer, new PrepareCheckoutRequest(CheckoutSource.BUY_NOW,
            List.of(new CheckoutItemPayload(second, 3, null, null)), null)).block();
        buyNow.setUserAddress(address());
        productVariantRepository.deductStock(second, 2).block();
        assertThatThrownBy(() -> orderService.createOrder(customer, buyNow).block())
            .isInstanceOf(BadRequestException.class);
        // Stock is still 2 and the customer still has one order, so a rejected order deducts
        // nothing and saves nothing.
        assertThat(productVariantRepository.findById(second).block().getStock()).isEqualTo(2);
        assertThat(orderService.pageOrdersByCustomerId(customer,
            new OrderService.OrderUcQuery(null, null, null, null), Pageable.ofSize(10)).block().getTotalElements())
            .isOne();
    }

    /**
     * One buy-now order is read only by its owner, refused as received while unpaid, found by
     * admins by customer and by part of its code, paid once with one OrderPaidEvent, and archived
     * once fulfilled and received.
     */
    @Test
    void customerAndAdminFollowAnOrderUntilItIsPaidAndReceived() {
        var customer = customer();
        var code = order(customer).orderCode();
        var id = orderRepository.findByOrderCode(code).block().getId();
        // A pending, unexpired session for the order, so the test can see markOrderAsPaid cancel
        // it.
        var session = paymentSessionRepository.save(PaymentSession.builder().sessionCode(code).orderId(id)
            .paymentMethodId(paymentMethodRepository.save(PaymentMethod.builder().name("Cash").build()).block().getId())
            .status(PaymentSession.PaymentSessionStatus.PENDING).expireAt(Instant.now().plus(1, ChronoUnit.HOURS))
            .build()).block();
        var paidEvents = new CopyOnWriteArrayList<Long>();
        // The listener stays on the shared context after this test, but the list is local, so
        // containsExactly(id) asserts exactly one paid event for this order.
        applicationContext.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (event instanceof OrderPaidEvent paid) {
                paidEvents.add(paid.getOrderId());
            }
        });

        assertThat(orderService.getOrderByCode(customer, code).block().items()).hasSize(1);
        assertThatThrownBy(() -> orderService.getOrderByCode(customer(), code).block())
            .isInstanceOf(BadRequestException.class);
        assertThatThrownBy(() -> orderService.markOrderAsReceived(customer, code).block())
            .isInstanceOf(BadRequestException.class);
        var page = adminOrderService.pageOrders(AdminOrderQuery.builder().customerId(customer).build(),
            Pageable.ofSize(10)).block();
        assertThat(page.getContent()).singleElement().satisfies(o -> assertThat(o.customer().id()).isEqualTo(customer));
        // Characters 2 to 9 of the code are not a prefix, so the admin keyword search must match
        // inside the code.
        assertThat(adminOrderService.pageOrders(AdminOrderQuery.builder().keyword(code.substring(2, 10)).build(),
            Pageable.ofSize(10)).block().getContent()).extracting(o -> o.orderCode()).contains(code);

        var today = LocalDate.now().toString();
        var before = daily(today);
        adminOrderService.markOrderAsPaid(id).block();
        assertThat(adminOrderService.getOrderById(id).block().paymentStatus()).isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paidEvents).containsExactly(id);
        assertThat(paymentSessionRepository.findById(session.getId()).block().getStatus())
            .isEqualTo(PaymentSession.PaymentSessionStatus.CANCELLED);
        // One paid order of one unit at 10 adds 1 order, 1 product sold and 10 in sales; compareTo
        // ignores scale, so 10 and 10.00 match.
        assertThat(daily(today)).usingElementComparator(BigDecimal::compareTo)
            .containsExactly(before.get(0).add(BigDecimal.ONE), before.get(1).add(BigDecimal.ONE),
                before.get(2).add(BigDecimal.TEN));
        assertThatThrownBy(() -> adminOrderService.markOrderAsPaid(id).block())
            .isInstanceOf(BadRequestException.class);

        // Nothing in this test ships the order, so fulfilment is set straight in the repository
        // before marking it received.
        orderRepository.updateFulfillmentStatus(id, Order.OrderFulfillmentStatus.FULFILLED,
            Order.OrderFulfillmentStatus.PENDING).block();
        orderService.markOrderAsReceived(customer, code).block();
        assertThat(orderRepository.findById(id).block().getStatus()).isEqualTo(Order.OrderStatus.ARCHIVED);
    }

    /**
     * 23:30 UTC on 1 January is 07:30 on 2 January in Shanghai (UTC+8), so asking for 2 January
     * alone must count this one order and this one customer.
     */
    @Test
    void dailyStatisticsCountTheDaysOfTheClocksTimeZone() {
        var shanghai = Clock.system(ZoneId.of("Asia/Shanghai"));
        var lateOnNewYearsDayInLondon = Instant.parse("2024-01-01T23:30:00Z");
        // The customer's creation time is moved as well, so the customers count for 2 January
        // includes it.
        var customer = customerRepository.findById(customer()).block();
        customer.setCreatedAt(lateOnNewYearsDayInLondon);
        customerRepository.save(customer).block();
        var order = orderRepository.findByOrderCode(order(customer.getId()).orderCode()).block();
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        order.setCreatedAt(lateOnNewYearsDayInLondon);
        orderRepository.save(order).block();

        // The private clock is swapped by reflection and restored in finally because this bean is
        // shared; the other test compares statistics for LocalDate.now() against it.
        ReflectionTestUtils.setField(orderStatisticsService, "clock", shanghai);
        try {
            assertThat(orderStatisticsService.getDailyStatistics(LocalDate.of(2024, 1, 2), LocalDate.of(2024, 1, 2))
                .collectList().block()).singleElement().satisfies(day -> {
                    assertThat(day.orders()).isOne();
                    assertThat(day.customers()).isOne();
                });
        } finally {
            ReflectionTestUtils.setField(orderStatisticsService, "clock", Clock.systemDefaultZone());
        }
    }

    /**
     * Reads one day's statistics as admin and returns orders, productsSold and sales in that
     * order, which the paid-order test indexes as 0, 1 and 2; each JSON number goes through
     * toString into a BigDecimal.
     */
    private List<BigDecimal> daily(String day) {
        var days = webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("admin", "admin")).build()
            .get().uri("/apis/console.api.ecommerce.halo.run/v1alpha1/statistics/orders/daily?startDate={d}&endDate={d}",
                day, day)
            .exchange().expectStatus().isOk().expectBodyList(Map.class).returnResult().getResponseBody();
        return Stream.of("orders", "productsSold", "sales")
            .map(figure -> new BigDecimal(days.getFirst().get(figure).toString())).toList();
    }

    /**
     * Buys one unit of a fresh variant with stock 5 at price 10, giving the customer an order
     * worth 10.
     */
    private OrderResponse order(Long customer) {
        var context = checkoutService.createContext(customer, new PrepareCheckoutRequest(CheckoutSource.BUY_NOW,
            List.of(new CheckoutItemPayload(variant(5), 1, null, null)), null)).block();
        context.setUserAddress(address());
        return orderService.createOrder(customer, context).block().order();
    }

    /**
     * A random userId makes every call a new customer.
     */
    private Long customer() {
        return customerRepository.save(Customer.builder().userId(UUID.randomUUID().toString()).build()).block()
            .getId();
    }

    private static CartItem cartItem(Long customer, Long variant, int quantity) {
        return CartItem.builder().customerId(customer).productVariantId(variant).quantity(quantity).build();
    }

    private static UserAddressUpsertRequest address() {
        return new UserAddressUpsertRequest("Ada", "Lovelace", "13800000000", "11", "1101", "110101",
            "1 Long Street", "100000");
    }

    /**
     * A published physical product with one tracked variant at price 10, so orders deduct from the
     * given stock and fail once it runs short.
     */
    private Long variant(int stock) {
        var product = productRepository.save(Product.builder().title("Teapot")
            .productType(Product.ProductType.PHYSICAL).status(Product.ProductStatus.PUBLISHED).build()).block();
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(BigDecimal.TEN);
        variant.setTrackInventory(true);
        variant.setStock(stock);
        variant.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
        return productVariantRepository.save(variant).block().getId();
    }
}
