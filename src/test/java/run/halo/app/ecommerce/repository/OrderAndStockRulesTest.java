/*
 * Integration tests, run against the full Spring Boot context, that check the database rules for
 * orders and stock. New orders start OPEN with timestamps. Stock deduction refuses to go below
 * zero. Marking an order paid succeeds once, and only for an OPEN order whose payment is PENDING.
 * A row read for update makes a second transaction wait until the first one ends. Each reactive
 * call is blocked on, so the steps in a test run strictly in order, and each test seeds its own
 * customer and order through newOrder.
 */
package run.halo.app.ecommerce.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class OrderAndStockRulesTest {

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository productVariantRepository;

    @Autowired
    TransactionalOperator tx;

    @Test
    void newOrderIsOpenWithItsCreationTime() {
        // The order is re-read from the database because newOrder sets neither status nor
        // createdAt, so these values must come from the persistence side.
        var order = orderRepository.findById(newOrder(Order.OrderPaymentStatus.PENDING).getId()).block();

        assertThat(order.getStatus()).isEqualTo(Order.OrderStatus.OPEN);
        assertThat(order.getCreatedAt()).isNotNull();
        assertThat(customerRepository.findById(order.getCustomerId()).block().getCreatedAt()).isNotNull();
    }

    @Test
    void deductStockNeverGoesBelowZero() {
        var variant = new ProductVariant();
        variant.setProductId(productRepository.save(Product.builder().title("Mug").build()).block().getId());
        variant.setStock(3);
        var id = productVariantRepository.save(variant).block().getId();

        // deductStock returns the number of rows it updated. From stock 3, taking 2 leaves 1 and
        // returns 1. Taking 2 again would give -1, so no row changes and it returns 0.
        assertThat(productVariantRepository.deductStock(id, 2).block()).isEqualTo(1);
        assertThat(productVariantRepository.deductStock(id, 2).block()).isZero();
        // The refused second deduction left the stored stock at 1.
        assertThat(productVariantRepository.findById(id).block().getStock()).isEqualTo(1);
    }

    @Test
    void onlyAnOpenPendingOrderIsMarkedPaid() {
        var paidAt = Instant.parse("2026-12-01T00:00:00Z");
        var pending = newOrder(Order.OrderPaymentStatus.PENDING);
        var authorizing = newOrder(Order.OrderPaymentStatus.AUTHORIZING);
        // This order starts PENDING, so its ARCHIVED status is the only thing that should
        // disqualify it.
        var archived = newOrder(Order.OrderPaymentStatus.PENDING);
        archived.setStatus(Order.OrderStatus.ARCHIVED);
        orderRepository.save(archived).block();

        assertThat(orderRepository.tryToMarkOrderAsPaid(pending.getId(), paidAt).block()).isEqualTo(1);
        // Repeating the call returns 0 because the order is no longer PENDING, so a paid order
        // cannot be marked paid twice.
        assertThat(orderRepository.tryToMarkOrderAsPaid(pending.getId(), paidAt).block()).isZero();
        // A payment status of AUTHORIZING does not qualify, even though the order is OPEN.
        assertThat(orderRepository.tryToMarkOrderAsPaid(authorizing.getId(), paidAt).block()).isZero();
        assertThat(orderRepository.tryToMarkOrderAsPaid(archived.getId(), paidAt).block()).isZero();
        var paid = orderRepository.findById(pending.getId()).block();
        assertThat(paid.getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paid.getPaidAt()).isEqualTo(paidAt);
    }

    @Test
    void aLockedOrderWaitsForTheTransactionHoldingIt() {
        var id = newOrder(Order.OrderPaymentStatus.PENDING).getId();
        // A thread-safe list is used because the two transactions' callbacks can run on different
        // scheduler threads.
        var events = new CopyOnWriteArrayList<String>();
        // The holder takes the row lock and keeps its transaction open for 500 ms before emitting.
        // The waiter starts at 100 ms, so it asks for the lock while the holder still has it.
        var holder = orderRepository.findByIdForUpdate(id).delayElement(Duration.ofMillis(500))
            .doOnNext(order -> events.add("released")).as(tx::transactional);
        var waiter = Mono.delay(Duration.ofMillis(100)).then(orderRepository.findByIdForUpdate(id)
            .doOnNext(order -> events.add("locked")).as(tx::transactional));

        Mono.when(holder, waiter).block();
        // "released" must come first: the waiter's locking read could only finish after the
        // holder's transaction committed.
        assertThat(events).containsExactly("released", "locked");
    }

    /**
     * Each call saves a new customer and an order that share a fresh random code, so orders from
     * different tests do not match one another.
     */
    private Order newOrder(Order.OrderPaymentStatus paymentStatus) {
        var code = UUID.randomUUID().toString();
        var customer = customerRepository.save(Customer.builder().userId(code).build()).block();
        return orderRepository.save(Order.builder().orderCode(code).customerId(customer.getId())
            .paymentStatus(paymentStatus).totalAmount(BigDecimal.TEN).build()).block();
    }
}
