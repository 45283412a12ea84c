/*
 * Creates and lists order fulfillments over reactive R2DBC repositories. Manual creation locks the
 * order row and validates the requested order items. The matching FulfillmentProviderService then
 * fills a shared FulfillmentContext. The fulfillment is saved, fulfilled quantity is reserved on
 * each order item, and items, labels and a history record are stored, after which the order's
 * fulfillment status is refreshed, all in one transaction. An OrderPaidEvent runs a similar flow
 * automatically for items of virtual products and queues the new fulfillment id, while the listing
 * methods load fulfillments, batch-fetch their items and labels, and map each to a view.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.data.relational.core.query.CriteriaDefinition.from;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.ProductType;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;
import run.halo.app.ecommerce.fulfillment.FulfillmentProviderService;
import run.halo.app.ecommerce.fulfillment.FulfillmentProviderService.FulfillmentContext;
import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentRequest.FulfillmentItemRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentLabelRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.mapper.FulfillmentViewMapper;

/**
 * Lombok builds the constructor from the final fields only, so every collaborator below is
 * injected and the non-final clock is not.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentItemRepository fulfillmentItemRepository;
    private final FulfillmentLabelRepository fulfillmentLabelRepository;
    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;
    private final OrderItemRepository orderItemRepository;
    private final OrderRepository orderRepository;

    /**
     * All registered provider services; createFulfillmentAndItems picks the first whose
     * getProvider() equals the requested provider.
     */
    private final List<FulfillmentProviderService> fulfillmentProviderServices;

    /**
     * Used to build a TransactionalOperator for each call that must lock and update the order
     * atomically.
     */
    private final ReactiveTransactionManager txManager;

    /**
     * Used for criteria queries that select only the id column instead of whole entities.
     */
    private final R2dbcEntityOperations entityOperations;

    private final OrderService orderService;

    /**
     * Receives the ids of automatically created virtual fulfillments once handleOrderPaidEvent has
     * produced them.
     */
    private final FulfillmentQueue fulfillmentQueue;

    private final FulfillmentViewMapper fulfillmentViewMapper;

    /**
     * Supplies "now" for the retry cutoff in findRetryableFulfillments; it defaults to the UTC
     * system clock and is not a constructor argument.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request) {
        // The order lock, item validation, fulfillment writes and status refresh all run inside
        // this one transaction, so a failure anywhere rolls back every quantity reservation.
        var tx = TransactionalOperator.create(txManager);
        // @formatter:off
        return orderRepository.findByIdForUpdate(orderId)
            .filter(o -> !OrderFulfillmentStatus.FULFILLED.equals(o.getFulfillmentStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.fulfillment.cannotFulfillDueToFulfilled", null,
                "Only orders with pending fulfillment status can be fulfilled"
            )))
            .flatMap(order -> {
                // Validate that the order items belong to the order
                var orderItemIds = request.items().stream()
                    .map(FulfillmentItemRequest::orderItemId)
                    .collect(Collectors.toSet());
                // A request listing the same order item twice collapses in the set, e.g. ids 7, 7,
                // 9 give a set of size 2 against 3 requests and are rejected.
                if (orderItemIds.size() != request.items().size()) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.fulfillment.duplicateOrderItemIds", null,
                        "Duplicate order item IDs in fulfillment request"
                    ));
                }
                // The lookup is restricted to this order, so an id that is unknown or belongs to
                // another order is missing from the map; asking for 7 and 9 when only 7 matches
                // yields a map of size 1 against 2 and raises orderItemsNotFound.
                return orderItemRepository.findAllByOrderIdAndIdIn(orderId, orderItemIds)
                    .collectMap(OrderItem::getId)
                    // Ensure all items exist
                    .filter(m -> Objects.equals(orderItemIds.size(), m.size()))
                    .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.fulfillment.orderItemsNotFound", null,
                        "Some order items in the fulfillment request do not exist for this order"
                    ))).flatMap(orderItemMap -> {
                        // Any order not FULFILLED passes the earlier filter, including one whose
                        // fulfillment status is null, while a missing order produces the same
                        // cannotFulfillDueToFulfilled error.
                        var createFulfillmentAndItems =
                            createFulfillmentAndItems(request, order, orderItemMap);
                        var refreshOrderStatus =
                            orderService.refreshFulfillmentStatus(order);
                        // The order status is recalculated only after the fulfillment and its
                        // reservations are written, so the refresh sees the new fulfilled
                        // quantities; the response of the creation step is what the caller
                        // receives.
                        return createFulfillmentAndItems.delayUntil(ignored -> refreshOrderStatus);
                    });
            })
            .as(tx::transactional);
        // @formatter:on
    }

    /**
     * Unlike listByOrderCode, no ownership check is made; an unknown order id simply yields an
     * empty Flux.
     */
    @Override
    public Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId) {
        // Get all fulfillments under the specified order
        // @formatter:off
        return fulfillmentRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMapMany(fulfillments -> {
                // Collecting first lets items and labels be fetched with one IN query each rather
                // than one query per fulfillment.
                var fulfillmentIds = fulfillments.stream()
                    .map(Fulfillment::getId)
                    .collect(Collectors.toSet());
                // Get labels and items under the fulfillments
                var getLabels = fulfillmentLabelRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentLabel::getFulfillmentId);
                var getItems = fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentItem::getFulfillmentId);
                // collectMultimap emits a map even when no rows match, so the zip always produces
                // a tuple and fulfillments without labels or items are still listed.
                return Mono.zip(getLabels, getItems)
                    .flatMapMany(tuple -> {
                        Map<Long, Collection<FulfillmentLabel>> labelMap = tuple.getT1();
                        Map<Long, Collection<FulfillmentItem>> itemMap = tuple.getT2();
                        // flatMap may emit the mapped responses in a different order than the
                        // fulfillments were loaded.
                        return Flux.fromIterable(fulfillments)
                            .flatMap(f -> {
                                // A fulfillment with no rows in a map gets an empty list rather
                                // than null.
                                var fulfillmentItems = itemMap.getOrDefault(f.getId(), List.of());
                                var fulfillmentLabels = labelMap.getOrDefault(f.getId(), List.of());
                                return fulfillmentViewMapper.toConsoleResponse(
                                    f, fulfillmentItems, fulfillmentLabels
                                );
                            });
                    })
                    ;
                    });
        // @formatter:on
    }

    /**
     * The order is matched on both code and customer id, so a customer asking for another
     * customer's order code gets the not-found error rather than an empty list.
     */
    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // Get the customer's order
        // @formatter:off
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.fulfillment.orderNotFoundOrNotBelongToYou", null,
                "Order not found or does not belong to you"
            )))
            .flatMapMany(o -> fulfillmentRepository.findAllByOrderId(o.getId()))
            .collectList()
            .flatMapMany(fulfillments -> {
                // From here the steps match listByOrderId, except that each fulfillment is mapped
                // to the customer-facing view.
                var fulfillmentIds = fulfillments.stream()
                    .map(Fulfillment::getId)
                    .collect(Collectors.toSet());
                var getLabels = fulfillmentLabelRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentLabel::getFulfillmentId);
                var getItems = fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentItem::getFulfillmentId);
                return Mono.zip(getLabels, getItems)
                    .flatMapMany(tuple -> {
                        Map<Long, Collection<FulfillmentLabel>> labelMap = tuple.getT1();
                        Map<Long, Collection<FulfillmentItem>> itemMap = tuple.getT2();
                        return Flux.fromIterable(fulfillments)
                            .flatMap(f -> {
                                var fulfillmentItems = itemMap.getOrDefault(f.getId(), List.of());
                                var fulfillmentLabels = labelMap.getOrDefault(f.getId(), List.of());
                                return fulfillmentViewMapper.toUcResponse(f, fulfillmentItems,
                                    fulfillmentLabels);
                            });
                    });
            });
        // @formatter:on
    }

    @Override
    public Flux<FulfillmentItem> listItems(Long fulfillmentId) {
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillmentId);
    }

    /**
     * Batch variant that fetches the items of several fulfillments in one query.
     */
    @Override
    public Flux<FulfillmentItem> listItems(Collection<Long> fulfillmentIds) {
        return fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds);
    }

    /**
     * Returns only the ids, ascending, of fulfillments in FAILED status whose retry_count is below
     * maxRetryCount and whose next_retry_at is before the clock's current instant; in SQL a NULL
     * next_retry_at never compares as less, so such rows are excluded.
     */
    @Override
    public Flux<Long> findRetryableFulfillments(int maxRetryCount) {
        // The check throws IllegalArgumentException when the method is called, before any query is
        // built, rather than as an error signal.
        Assert.isTrue(maxRetryCount > 0, "maxRetryCount must be greater than 0");
        // @formatter:off
        return entityOperations.select(Fulfillment.class)
            .as(Long.class)
            .matching(Query.query(from(
                Criteria.where("status").is(Fulfillment.FulfillmentStatus.FAILED),
                Criteria.where("retry_count").lessThan(maxRetryCount),
                Criteria.where("next_retry_at").lessThan(clock.instant())))
                .columns("id")
                .sort(Sort.by("id")))
            .all();
        // @formatter:on
    }

    /**
     * Handle the order paid event to process auto virtual fulfillments.
     *
     * @param event order paid event
     */
    @EventListener
    Mono<Void> handleOrderPaidEvent(OrderPaidEvent event) {
        var orderId = event.getOrderId();
        // The order row is locked before its items are read, so the automatic fulfillment and the
        // status refresh see a consistent order.
        var tx = TransactionalOperator.create(txManager);
        // @formatter:off
        return orderRepository.findByIdForUpdate(orderId)
            .zipWhen(
                o -> orderItemRepository.findAllByOrderId(o.getId()).collectList()
            )
            .flatMap(tuple -> {
                var order = tuple.getT1();
                var items = tuple.getT2();
                // When the order is missing or has no virtual products the chain completes empty,
                // and nothing is logged or enqueued.
                var createVirtualFulfillment = createVirtualFulfillmentAndItems(order, items);
                // The refresh waits until the virtual fulfillment and its reservations exist, and
                // the fulfillment itself is passed downstream.
                return createVirtualFulfillment.delayUntil(
                    ignored -> orderService.refreshFulfillmentStatus(order));
            })
            .as(tx::transactional)
            .doOnNext(f -> {
                // The enqueue sits downstream of the transactional wrapper, and the whole flow,
                // including the queue call, is cut off with a TimeoutException after 10 seconds.
                log.info("Created virtual fulfillment {} for order {}", f.getId(), orderId);
                fulfillmentQueue.enqueue(f.getId());
            })
            .timeout(Duration.ofSeconds(10))
            .then();
        // @formatter:on
    }

    /**
     * Quantities must be positive; the assertion throws IllegalArgumentException directly, which a
     * surrounding flatMap mapper turns into an error signal.
     */
    private Mono<Void> reserveFulfilledItems(Integer fulfillingQuantity, OrderItem orderItem) {
        Assert.isTrue(fulfillingQuantity > 0, "Fulfilling quantity must be greater than 0");
        // A null fulfilled quantity counts as zero, e.g. quantity 5 and fulfilled null leave 5
        // remaining, while fulfilled 2 leaves 3, so asking for 4 is rejected and 3 is accepted.
        var fulfilledQuantity = Optional.ofNullable(orderItem.getFulfilledQuantity()).orElse(0);
        // Ensure the fulfilled quantity does not exceed the order item quantity
        var remaining = orderItem.getQuantity() - fulfilledQuantity;
        if (fulfillingQuantity > remaining) {
            return Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.fulfillment.cannotFulfillMoreThanRemaining", null,
                    "Cannot fulfill more than remaining quantity"
                )
            );
        }
        // The remaining-quantity check above uses the in-memory snapshot; the database increment
        // is a second check, and zero affected rows is treated as a failed reservation.
        return orderItemRepository.incrementFulfilledQuantity(orderItem.getId(), fulfillingQuantity)
            .filter(affectedRows -> affectedRows > 0)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.fulfillment.failedToReserveQuantity", null,
                "Failed to reserve fulfillment quantity, may have been over-fulfilled"
            )))
            .then();
    }

    /**
     * Builds at most one VIRTUAL fulfillment per call covering every item of a virtual product and
     * returns the saved fulfillment, or empty when none of the items qualify.
     */
    private Mono<Fulfillment> createVirtualFulfillmentAndItems(Order order,
        List<OrderItem> items) {
        // A set removes repeated product ids so each product is queried once.
        var productIds = items.stream().map(OrderItem::getProductId)
            .collect(Collectors.toSet());

        // Only items of virtual products can be fulfilled automatically
        // @formatter:off
        return getVirtualProductIds(productIds)
            .collect(Collectors.toSet())
            .filter(Predicate.not(Collection::isEmpty))
            .flatMap(virtualProductIds -> {
                // Create the container of items for fulfillment
                return Mono.fromSupplier(() ->
                    Fulfillment.builder()
                        .orderId(order.getId())
                        .type(FulfillmentType.VIRTUAL)
                        .status(Fulfillment.FulfillmentStatus.PENDING)
                        .retryCount(0)
                        .build()
                )
                .flatMap(fulfillmentRepository::save)
                .delayUntil(f -> {
                    // Only items whose product id came back as virtual are reserved and recorded;
                    // other items of the order are left for manual fulfillment.
                    var eligibleItems = items.stream()
                        .filter(i -> virtualProductIds.contains(i.getProductId()))
                        .toList();
                    // Each eligible item reserves its full unfulfilled amount, e.g. quantity 3
                    // with fulfilled 1 reserves 2, and with fulfilled null reserves all 3.
                    var reserveItems = Flux.fromIterable(eligibleItems)
                        .flatMap(item -> {
                            // Reserve the entire quantity of this order item which is not fulfilled
                            var fulfillingQuantity =
                                Optional.ofNullable(item.getFulfilledQuantity())
                                    .map(fq -> item.getQuantity() - fq)
                                    .orElse(item.getQuantity());
                            return reserveFulfilledItems(fulfillingQuantity, item);
                        })
                        .then();

                    // Item quantities use the same quantity minus fulfilled formula as the
                    // reservations, so the stored items match what was reserved.
                    var fulfillmentItems = eligibleItems.stream()
                        .map(i -> FulfillmentItem.builder()
                            .fulfillmentId(f.getId())
                            .orderItemId(i.getId())
                            .quantity(i.getQuantity() - Optional.ofNullable(i.getFulfilledQuantity()).orElse(0))
                            .build()
                        )
                        .toList();
                    // Reservations complete before the items are saved, so a failed reservation
                    // stops the chain before any fulfillment item row is written.
                    return reserveItems.thenMany(fulfillmentItemRepository.saveAll(fulfillmentItems));
                })
                .delayUntil(f -> {
                    // The history entry records PENDING as the status after creation, with SYSTEM
                    // as the operator.
                    var fh = FulfillmentHistory.builder()
                        .fulfillmentId(f.getId())
                        .statusAfter(f.getStatus().name())
                        .action("AUTO_FULFILLMENT")
                        .message("Auto virtual fulfillment created")
                        .operator("SYSTEM")
                        .build();
                    return fulfillmentHistoryRepository.save(fh);
                });
            });
        // @formatter:on
    }

    /**
     * The provider fills the context's item and label lists and may change the fulfillment, e.g.
     * its status; only after that does this method save the fulfillment, reserve quantities, save
     * items and labels and write a history entry.
     */
    private Mono<FulfillmentConsoleResponse> createFulfillmentAndItems(
        FulfillmentRequest request,
        Order order, Map<Long, OrderItem> orderItemMap) {
        // A request without a provider falls back to MANUAL.
        var provider = Optional.ofNullable(request.provider())
            .orElse(FulfillmentProvider.MANUAL);
        var fulfillmentProvider = fulfillmentProviderServices.stream()
            .filter(p -> Objects.equals(provider, p.getProvider()))
            .findFirst()
            .orElse(null);
        // An unmatched provider is reported with the provider passed as a message argument.
        if (fulfillmentProvider == null) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.fulfillment.providerNotFound", new Object[] {provider},
                "No fulfillment provider found for provider: " + provider
            ));
        }
        // The fulfillment starts as PENDING with the type taken from the chosen provider, and the
        // same instance is placed in the context for the provider to update.
        var fulfillmentToSave = Fulfillment.builder()
            .orderId(order.getId())
            .type(fulfillmentProvider.getType())
            .status(Fulfillment.FulfillmentStatus.PENDING)
            .build();
        // The item and label lists start empty and mutable so the provider can add to them during
        // process.
        var fulfillmentContext = FulfillmentContext.builder()
            .request(request)
            .fulfillment(fulfillmentToSave)
            .fulfillmentItems(new ArrayList<>())
            .fulfillmentLabels(new ArrayList<>())
            .orderItemMap(orderItemMap)
            .build();
        // defer builds the save step only after process has completed, so the save and the
        // following steps use the fulfillment and lists as the provider left them.
        return fulfillmentProvider.process(fulfillmentContext)
            .then(Mono.defer(() -> fulfillmentRepository.save(fulfillmentToSave)
                .flatMap(f -> {
                    var reserveItems = Flux.fromIterable(fulfillmentContext.fulfillmentItems())
                        .flatMap(fi -> {
                            // Each provider item must reference a key of orderItemMap, whose
                            // entries were already checked to belong to the order.
                            var orderItem = orderItemMap.get(fi.getOrderItemId());
                            return reserveFulfilledItems(fi.getQuantity(), orderItem);
                        })
                        .then();

                    // Items receive the generated fulfillment id only now, because it exists only
                    // after the save; an empty list skips saveAll, yet collectList still emits an
                    // empty list.
                    var saveItems = Flux.fromIterable(fulfillmentContext.fulfillmentItems())
                        .doOnNext(i -> i.setFulfillmentId(f.getId()))
                        .collectList()
                        .filter(Predicate.not(Collection::isEmpty))
                        .flatMapMany(fulfillmentItemRepository::saveAll)
                        .collectList();
                    // Labels follow the same pattern as items, so both zip inputs always emit and
                    // the zip is never empty.
                    var saveLabels = Flux.fromIterable(fulfillmentContext.fulfillmentLabels())
                        .doOnNext(l -> l.setFulfillmentId(f.getId()))
                        .collectList()
                        .filter(Predicate.not(Collection::isEmpty))
                        .flatMapMany(fulfillmentLabelRepository::saveAll)
                        .collectList();

                    // All reservations finish before the item and label saves start, so an
                    // over-fulfilment error prevents any item or label from being stored.
                    return reserveItems.then(Mono.zip(saveItems, saveLabels)
                        .flatMap(tuple -> fulfillmentViewMapper.toConsoleResponse(
                            f, tuple.getT1(), tuple.getT2()
                        )));
                })
                .flatMap(response -> {
                    // The action is SHIPPED when the provider left the fulfillment SHIPPED and
                    // CREATED otherwise; statusBefore is null because the fulfillment did not
                    // exist before.
                    var fh = FulfillmentHistory.builder()
                        .fulfillmentId(response.id())
                        .action(
                            Fulfillment.FulfillmentStatus.SHIPPED.equals(response.status()) ?
                                "SHIPPED" : "CREATED")
                        .statusBefore(null)
                        .statusAfter(response.status().name())
                        .message("Manual fulfillment created")
                        .operator("ADMIN")
                        .createdAt(Instant.now())
                        .build();
                    // The history record is written last, and the caller receives the view built
                    // before it.
                    return fulfillmentHistoryRepository.save(fh)
                        // Return the constructed response
                        .thenReturn(response);
                })
            ));
    }

    @SuppressWarnings({"ConstantConditions", "DataFlowIssue"})
    private Flux<Long> getVirtualProductIds(Collection<Long> productIds) {
        // An empty or null id set returns no ids without querying, so no IN clause is built from
        // an empty collection.
        if (CollectionUtils.isEmpty(productIds)) {
            return Flux.empty();
        }
        // @formatter:off
        return entityOperations.select(Product.class)
            .as(Long.class)
            .matching(
                Query.query(
                    from(
                        Criteria.where("id").in(productIds),
                        Criteria.where("product_type").is(ProductType.VIRTUAL)
                    )
                ).columns("id")
            )
            .all();
        // @formatter:on
    }

}
