/*
 * Tests what happens to an order after it is paid. Virtual items are delivered from CDK stock, a
 * remote CDK endpoint or downloadable resources, and failed deliveries are retried through the
 * console endpoint or the scheduler. The fulfillment queue is checked under concurrent enqueues,
 * and physical items are shipped by hand with carrier labels. Orders are built without HTTP: order
 * saves cart items, builds a checkout context, sets an address and calls createOrder.
 * markOrderAsPaid starts virtual fulfillment asynchronously, so the tests poll with
 * awaitFulfillment. Database ids are looked up again from the order code, since only orderCode is
 * read from the OrderResponse.
 */
package run.halo.app.ecommerce.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.DigitalResource;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;
import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentRequest.FulfillmentItemRequest;
import run.halo.app.ecommerce.model.FulfillmentRequest.FulfillmentLabelRequest;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.ResourceDeliveryConfig;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.DigitalResourceRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class FulfillmentTest {

    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    /**
     * The server's actual port, used to point the remote CDK generator at an endpoint on this same
     * server.
     */
    @LocalServerPort
    int port;

    @Autowired
    CheckoutService checkoutService;

    @Autowired
    OrderService orderService;

    @Autowired
    AdminOrderService adminOrderService;

    @Autowired
    FulfillmentService fulfillmentService;

    @Autowired
    VirtualFulfillmentScheduler scheduler;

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
    OrderItemRepository orderItemRepository;

    @Autowired
    CdkRepository cdkRepository;

    @Autowired
    DigitalResourceRepository digitalResourceRepository;

    @Autowired
    CustomerDigitalResourceRepository customerDigitalResourceRepository;

    @Autowired
    VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;

    @Autowired
    FulfillmentRepository fulfillmentRepository;

    @Autowired
    FulfillmentQueue fulfillmentQueue;

    @Test
    void paidOrderGetsItsCodesAndResources() {
        var customer = customer();
        var stocked = variant(Product.ProductType.VIRTUAL);
        // Three predefined codes are stocked and the order takes 2 of them.
        deliver(stocked, CdkDeliveryConfig.builder().generator(CdkDeliveryConfig.CdkGenerator.PREDEFINED).build());
        addCodes(stocked, 3);
        var remote = variant(Product.ProductType.VIRTUAL);
        // The remote generator calls a local URL with a token, and the codes it returns must start
        // with RC- followed by the order item id.
        deliver(remote, CdkDeliveryConfig.builder().generator(CdkDeliveryConfig.CdkGenerator.REMOTE)
            .remoteServerConfig(new CdkDeliveryConfig.RemoteServerConfig(
                "http://localhost:" + port + "/remote-cdk/codes", "remote-cdk-token")).build());
        var download = variant(Product.ProductType.VIRTUAL);
        // A resource delivery config with builder defaults plus one static URL resource means
        // buying this variant grants exactly that link.
        deliver(download, ResourceDeliveryConfig.builder().build());
        digitalResourceRepository.save(DigitalResource.builder().productVariantId(download).name("Guide")
            .resourceType(DigitalResource.ResourceType.STATIC_URL).resourceUrl("https://files.example/g.pdf")
            .build()).block();
        var order = order(customer, Map.of(stocked, 2, remote, 2, download, 1));

        // Marking the order paid is what starts fulfillment; the test then waits up to 15 seconds
        // for the order's fulfillment to reach COMPLETED.
        adminOrderService.markOrderAsPaid(orderId(order)).block();

        awaitFulfillment(order, Fulfillment.FulfillmentStatus.COMPLETED);
        // Quantity 2 must leave exactly two SOLD codes on the item, out of the three stocked.
        assertThat(cdkRepository.findByOrderItemId(item(order, stocked)).map(Cdk::getStatus).collectList().block())
            .containsExactly(Cdk.CdkStatus.SOLD, Cdk.CdkStatus.SOLD);
        assertThat(cdkRepository.findByOrderItemId(item(order, remote)).map(Cdk::getCode).collectList().block())
            .hasSize(2).allSatisfy(code -> assertThat(code).startsWith("RC-" + item(order, remote) + "-"));
        // The customer ends up with exactly one resource, the guide link.
        assertThat(customerDigitalResourceRepository.findByCustomerId(customer).collectList().block())
            .singleElement().satisfies(r -> assertThat(r.getResourceUrl()).isEqualTo("https://files.example/g.pdf"));
        assertThat(orderRepository.findById(orderId(order)).block().getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);

        // Once the customer marks the order received, it moves to ARCHIVED.
        orderService.markOrderAsReceived(customer, order.orderCode()).block();
        assertThat(orderRepository.findById(orderId(order)).block().getStatus()).isEqualTo(Order.OrderStatus.ARCHIVED);
    }

    @Test
    void failedFulfillmentIsRetriedByTheAdminOrTheScheduler() {
        var customer = customer();
        // Only 1 code is stocked but 2 are ordered, and the second variant has no delivery config
        // at all, so both orders are expected to fail.
        var shortOfCodes = variant(Product.ProductType.VIRTUAL);
        deliver(shortOfCodes, CdkDeliveryConfig.builder().generator(CdkDeliveryConfig.CdkGenerator.PREDEFINED).build());
        addCodes(shortOfCodes, 1);
        var unconfigured = variant(Product.ProductType.VIRTUAL);
        var first = order(customer, Map.of(shortOfCodes, 2));
        var second = order(customer, Map.of(unconfigured, 1));

        adminOrderService.markOrderAsPaid(orderId(first)).block();
        adminOrderService.markOrderAsPaid(orderId(second)).block();

        // After the first failure the retry count is 1 and the next retry lies in the future.
        var failed = awaitFulfillment(first, Fulfillment.FulfillmentStatus.FAILED);
        assertThat(failed.getRetryCount()).isOne();
        assertThat(failed.getNextRetryAt()).isAfter(Instant.now());
        var unconfiguredFailure = awaitFulfillment(second, Fulfillment.FulfillmentStatus.FAILED);
        // The failure message of the unconfigured order names the missing enabled delivery config.
        assertThat(unconfiguredFailure.getFailureMessage()).contains("No enabled delivery config");

        // Stocking a second code makes 2 available. The console retry then completes the first
        // order, and retrying that now completed fulfillment gives a 5xx.
        addCodes(shortOfCodes, 1);
        admin().post().uri(CONSOLE + "/fulfillments/{id}/retry", failed.getId()).exchange().expectStatus().isOk();
        awaitFulfillment(first, Fulfillment.FulfillmentStatus.COMPLETED);
        admin().post().uri(CONSOLE + "/fulfillments/{id}/retry", failed.getId()).exchange()
            .expectStatus().is5xxServerError();

        // The second variant gets a config and a code, and its failure's next retry is moved 1
        // second into the past. Calling the scheduler directly then picks it up without waiting
        // for its schedule.
        deliver(unconfigured, CdkDeliveryConfig.builder().generator(CdkDeliveryConfig.CdkGenerator.PREDEFINED).build());
        addCodes(unconfigured, 1);
        unconfiguredFailure.setNextRetryAt(Instant.now().minusSeconds(1));
        fulfillmentRepository.save(unconfiguredFailure).block();
        scheduler.retryFailedFulfillments();
        awaitFulfillment(second, Fulfillment.FulfillmentStatus.COMPLETED);
    }

    @Test
    void fulfillmentsEnqueuedFromManyThreadsAtOnceAreAllHandedOn() {
        // Only negative ids are collected, so fulfillment ids from other tests reaching the same
        // processor are ignored. The 0.1 ms pause per id keeps the consumer busy while the threads
        // keep enqueuing.
        var received = new CopyOnWriteArrayList<Long>();
        var subscription = fulfillmentQueue.createProcessor().filter(id -> id < 0)
            .doOnNext(id -> {
                received.add(id);
                LockSupport.parkNanos(100_000);
            })
            .subscribe();
        // Four threads enqueue ids -1 to -200. Closing the pool in try-with-resources waits for
        // all tasks, so every enqueue has returned before the subscription is disposed and the 200
        // ids are counted.
        try (var threads = Executors.newFixedThreadPool(4)) {
            LongStream.rangeClosed(1, 200).forEach(id -> threads.execute(() -> fulfillmentQueue.enqueue(-id)));
        }
        subscription.dispose();
        assertThat(received).hasSize(200);
    }

    @Test
    void adminFulfillsAnOrderByHandWithACarrierLabel() {
        var customer = customer();
        // A physical variant with no delivery config, ordered twice and never paid, so only the
        // manual fulfillments below act on it.
        var variant = variant(Product.ProductType.PHYSICAL);
        var order = order(customer, Map.of(variant, 2));
        var id = orderId(order);
        var itemId = item(order, variant);
        var label = new FulfillmentLabelRequest("SF Express", "SF100", "https://sf.example/SF100", null);

        // The first manual fulfillment ships 1 of the 2 units with a tracking label and is created
        // as SHIPPED.
        var shipped = fulfillmentService.createFulfillment(id, new FulfillmentRequest(FulfillmentProvider.MANUAL,
            List.of(new FulfillmentItemRequest(itemId, 1)), List.of(label))).block();
        assertThat(shipped.status()).isEqualTo(Fulfillment.FulfillmentStatus.SHIPPED);
        assertThat(shipped.labels()).singleElement().satisfies(l -> assertThat(l.trackingNumber()).isEqualTo("SF100"));
        // Only 1 unit is left, so asking for 2 is rejected. The last unit is then fulfilled with
        // no provider and no labels, and it ends up COMPLETED.
        assertThatThrownBy(() -> fulfillmentService.createFulfillment(id, new FulfillmentRequest(null,
            List.of(new FulfillmentItemRequest(itemId, 2)), null)).block()).isInstanceOf(BadRequestException.class);
        fulfillmentService.createFulfillment(id, new FulfillmentRequest(null,
            List.of(new FulfillmentItemRequest(itemId, 1)), null)).block();

        assertThat(fulfillmentService.listByOrderId(id).collectList().block())
            .extracting(f -> f.status()).containsExactlyInAnyOrder(Fulfillment.FulfillmentStatus.SHIPPED,
                Fulfillment.FulfillmentStatus.COMPLETED);
        // The customer view by order code shows the carrier on the labelled fulfillment, and every
        // fulfillment's first item points back at the variant.
        assertThat(fulfillmentService.listByOrderCode(order.orderCode(), customer).collectList().block())
            .anySatisfy(f -> assertThat(f.labels()).singleElement().extracting(l -> l.carrier()).isEqualTo("SF Express"))
            .allSatisfy(f -> assertThat(f.items().getFirst().orderItem().productVariantId()).isEqualTo(variant));
        // With both units covered, the order's fulfillment status is FULFILLED, and the console
        // lists both fulfillments.
        assertThat(orderRepository.findById(id).block().getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);
        admin().get().uri(CONSOLE + "/orders/{id}/fulfillments", id).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(2);
    }

    /**
     * Polls for the order's first fulfillment until it exists and has the wanted status, for up to
     * 15 seconds, and returns it. Each order awaited here has a single fulfillment.
     */
    private Fulfillment awaitFulfillment(OrderResponse order, Fulfillment.FulfillmentStatus status) {
        return await().atMost(Duration.ofSeconds(15)).until(
            () -> fulfillmentRepository.findAllByOrderId(orderId(order)).blockFirst(),
            f -> f != null && f.getStatus() == status);
    }

    /**
     * Saves one cart item per variant with the given quantity, then builds a CART checkout context
     * from those items by cart item id only. The order is created from that context for the
     * customer.
     */
    private OrderResponse order(Long customer, Map<Long, Integer> quantities) {
        var cartItems = cartItemRepository.saveAll(quantities.entrySet().stream().map(e -> CartItem.builder()
                .customerId(customer).productVariantId(e.getKey()).quantity(e.getValue()).build()).toList())
            .map(CartItem::getId).collectList().block();
        var context = checkoutService.createContext(customer, new PrepareCheckoutRequest(CheckoutSource.CART,
            cartItems.stream().map(id -> new CheckoutItemPayload(null, null, null, id)).toList(), null)).block();
        // The address is set on the context before createOrder; the order is built from this
        // context.
        context.setUserAddress(new UserAddressUpsertRequest("Ada", "Lovelace", "13800000000", "11", "1101",
            "110101", "1 Long Street", "100000"));
        return orderService.createOrder(customer, context).block().order();
    }

    private Long orderId(OrderResponse order) {
        return orderRepository.findByOrderCode(order.orderCode()).block().getId();
    }

    /**
     * Finds the order's item for the given variant; each order here holds at most one item per
     * variant.
     */
    private Long item(OrderResponse order, Long variant) {
        return orderItemRepository.findAllByOrderId(orderId(order)).filter(i -> variant.equals(i.getProductVariantId()))
            .blockFirst().getId();
    }

    /**
     * A fresh customer with a random user id keeps each test's orders, codes and resources apart.
     */
    private Long customer() {
        return customerRepository.save(Customer.builder().userId(UUID.randomUUID().toString()).build()).block()
            .getId();
    }

    /**
     * Saves a published product with one variant priced 10 with stock 10. Shipping is required
     * only when the product is PHYSICAL.
     */
    private Long variant(Product.ProductType type) {
        var product = productRepository.save(Product.builder().title("Key").productType(type)
            .status(Product.ProductStatus.PUBLISHED).build()).block();
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(BigDecimal.TEN);
        variant.setStock(10);
        variant.setIsShippingRequired(type == Product.ProductType.PHYSICAL);
        variant.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
        return productVariantRepository.save(variant).block().getId();
    }

    /**
     * The delivery type is the enum constant named by the config's own type, so the two always
     * agree; the config is saved enabled.
     */
    private void deliver(Long variant, VirtualDeliveryConfigData config) {
        virtualDeliveryConfigRepository.save(VirtualDeliveryConfig.builder().productVariantId(variant)
            .deliveryType(VirtualDeliveryConfig.DeliveryType.valueOf(config.getType())).isEnabled(true)
            .config(VirtualDeliveryConfigColumn.create(config)).build()).block();
    }

    /**
     * Stocks the variant with count AVAILABLE codes, each a random UUID.
     */
    private void addCodes(Long variant, int count) {
        for (int i = 0; i < count; i++) {
            cdkRepository.save(Cdk.builder().productVariantId(variant).code(UUID.randomUUID().toString())
                .status(Cdk.CdkStatus.AVAILABLE).build()).block();
        }
    }

    /**
     * Console requests log in as admin with basic auth.
     */
    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("admin", "admin")).build();
    }
}
