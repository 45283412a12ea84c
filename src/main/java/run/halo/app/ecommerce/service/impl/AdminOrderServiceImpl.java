/*
 * Gives the admin side reads of orders and a manual mark-as-paid operation. Single and paged reads
 * fetch orders, then their items and customers, and assemble admin responses through
 * OrderViewMapper, showing customers missing from the lookup as null. Marking as paid checks the
 * order in memory, then in one transaction moves its payment status with a conditional update and
 * cancels its unexpired pending payment sessions, publishing OrderPaidEvent only after that
 * transaction completes.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

@Slf4j
@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    /**
     * Makes the payment update and the session cancellation commit or roll back together.
     */
    private final TransactionalOperator tx;

    private final R2dbcEntityTemplate entityTemplate;

    private final CustomerService customerService;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Clock used to check payment session expiry; defaults to the system clock in UTC.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Loads items and customer together; a NotFoundException from the customer lookup becomes a
     * null customer, but other errors still fail the call. If the customer lookup completes empty,
     * zip completes empty too, so the result is empty.
     */
    @Override
    public Mono<AdminOrderResponse> getOrderById(Long id) {
        return orderRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[]{id}, "Order not found")))
            .flatMap(order -> Mono.zip(
                orderItemRepository.findAllByOrderId(order.getId()).collectList(),
                getCustomer(order.getCustomerId()).map(Optional::of)
                    .onErrorReturn(NotFoundException.class, Optional.empty()),
                (items, customer) -> OrderViewMapper.toAdminOrderResponse(order, items,
                    customer.orElse(null))));
    }

    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        var adminQuery = buildAdminQuery(query);
        // The select gets a freshly built query with paging applied, while adminQuery stays
        // unpaged for the count, so the total covers every matching order rather than one page.
        return entityTemplate.select(buildAdminQuery(query)
                .with(pageable), Order.class)
            .collectList()
            .flatMap(orders -> {
                // getPage subscribes to the count only when the total can't be worked out from the
                // page size and offset, e.g. a first page holding fewer rows than requested.
                var getCount = entityTemplate.count(adminQuery, Order.class);
                return ReactivePageableExecutionUtils.getPage(orders, pageable, getCount);
            })
            .flatMap(page -> {
                // An empty page skips the item and customer queries.
                if (page.isEmpty()) {
                    return Mono.just(page.map(
                        order -> OrderViewMapper.toAdminOrderResponse(order, List.of(), null)));
                }
                // Items and customers are each fetched in one query for the whole page; the IDs
                // are sets, so a customer with several orders is asked for once.
                var orderIds = page.stream()
                    .map(Order::getId)
                    .collect(Collectors.toSet());
                var customerIds = page.stream()
                    .map(Order::getCustomerId)
                    .collect(Collectors.toSet());
                // fetch order items
                var orderItemsMap = orderIds.isEmpty()
                    ? Mono.just(Map.<Long, Collection<OrderItem>>of())
                    : orderItemRepository.findAllByOrderIdIn(orderIds)
                .collectMultimap(OrderItem::getOrderId);

                // fetch customers
                var customerMap = customerIds.isEmpty() ? Mono.just(Map.<Long, CustomerResponse>of())
                    : listCustomers(customerIds)
                    .collectMap(CustomerResponse::id);

                // Orders with no items get an empty list, and orders whose customer isn't in the
                // map get null.
                return Mono.zip(orderItemsMap, customerMap,
                    (items, customers) -> page.map(order -> OrderViewMapper.toAdminOrderResponse(
                        order, items.getOrDefault(order.getId(), List.of()),
                        customers.get(order.getCustomerId())
                    ))
                );
            });
    }

    /**
     * Rejects a missing order with NotFoundException, a payment status other than PENDING or
     * AUTHORIZING with BadRequestException, and an order without items with BadRequestException,
     * all before any write.
     */
    @Override
    public Mono<Void> markOrderAsPaid(Long id) {
        return orderRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[]{id}, "Order not found")))
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus())
                    || Order.OrderPaymentStatus.AUTHORIZING.equals(o.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.onlyPendingPaymentCanBeMarkedPaid", null,
                "Only pending payment orders can be marked as paid")))
            .flatMap(order -> orderItemRepository.findAllByOrderId(order.getId())
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.order.noItems", null, "Order has no items")))
                .flatMap(items -> completeManualPayment(order))
            );
    }

    private Mono<Void> completeManualPayment(Order order) {
        // The update also requires the order to still be OPEN, so an order that passed the checks
        // in markOrderAsPaid but is not OPEN, or was changed meanwhile, fails here.
        Mono<Void> updateOrder = updatePaymentStatus(order.getId(), Order.OrderPaymentStatus.PAID,
            List.of(Order.OrderPaymentStatus.PENDING,
                Order.OrderPaymentStatus.AUTHORIZING));
        Mono<Void> cancelSessions = cancelOpenPaymentSessions(order.getId());
        // Both writes run in one transaction, so a failed status update rolls back the session
        // cancellations too; the event is published only after the transaction finishes without
        // error.
        return Mono.when(updateOrder, cancelSessions)
            .as(tx::transactional)
            .then(
                Mono.fromRunnable(() -> eventPublisher.publishEvent(new OrderPaidEvent(this,
                    order.getId()))));
    }

    /**
     * Compare-and-set on the order row: paymentStatus changes only if the row still matches the
     * expected state, and the call fails with BadRequestException when no row was affected.
     */
    private Mono<Void> updatePaymentStatus(Long id, Order.OrderPaymentStatus paymentStatus,
        List<Order.OrderPaymentStatus> previousStatus) {
        // These asserts run when the method is called, not on subscription, and throw
        // IllegalArgumentException directly; previous [PENDING, AUTHORIZING] with new PAID passes,
        // while new PENDING would fail.
        Assert.notEmpty(previousStatus, "Previous statuses must not be empty");
        Assert.isTrue(!previousStatus.contains(paymentStatus),
            "New status must be different from previous statuses");
        return entityTemplate.update(Order.class)
            .matching(Query.query(Criteria.where("id").is(id)
                .and("status").is(Order.OrderStatus.OPEN)
                .and("paymentStatus").in(previousStatus)))
            .apply(Update.update("paymentStatus", paymentStatus))
            .filter(affectedRows -> affectedRows > 0)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.failedToUpdateStatus", null,
                "Failed to update order status, it may have been changed")))
            .then();
    }

    private Mono<Void> cancelOpenPaymentSessions(Long orderId) {
        // Cancels only PENDING sessions whose expire_at is still after the clock's current
        // instant; expired pending sessions are left as they are, and matching no rows is not an
        // error.
        return entityTemplate.update(PaymentSession.class)
            .matching(Query.query(
                Criteria.where("order_id").is(orderId)
                    .and("status").in(List.of(PaymentSession.PaymentSessionStatus.PENDING))
                    .and("expire_at").greaterThan(clock.instant())))
            .apply(Update.update("status", PaymentSession.PaymentSessionStatus.CANCELLED))
            .then();
    }

    /**
     * Package-private hook to replace the clock, e.g. with a fixed clock, which changes which
     * sessions count as unexpired.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Adds one condition per filter that is set and combines them with AND; null or empty filters
     * are skipped, so a query with no filters matches every order.
     */
    private Query buildAdminQuery(AdminOrderQuery query) {
        var keyword = query.keyword();
        var criteria = new ArrayList<Criteria>();
        if (StringUtils.hasText(keyword)) {
            // Substring match on the order code, e.g. keyword A12 matches any code containing A12.
            criteria.add(Criteria.where("orderCode").like("%" + keyword + "%"));
        }
        if (query.customerId() != null) {
            criteria.add(Criteria.where("customerId").is(query.customerId()));
        }
        if (!CollectionUtils.isEmpty(query.statuses())) {
            criteria.add(Criteria.where("status").in(query.statuses()));
        }
        if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
            criteria.add(Criteria.where("paymentStatus").in(query.paymentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
            criteria.add(
                Criteria.where("fulfillmentStatus").in(query.fulfillmentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.refundStatuses())) {
            criteria.add(Criteria.where("refundStatus").in(query.refundStatuses()));
        }
        return Query.query(Criteria.from(criteria));
    }

    private Flux<CustomerResponse> listCustomers(Collection<Long> customerIds) {
        return customerService.findAllByIds(customerIds)
            .map(CustomerResponse::toResponse);
    }

    /**
     * Completes empty when the customer service returns nothing.
     */
    private Mono<CustomerResponse> getCustomer(Long customerId) {
        return customerService.findById(customerId)
            .map(CustomerResponse::toResponse);
    }
}
