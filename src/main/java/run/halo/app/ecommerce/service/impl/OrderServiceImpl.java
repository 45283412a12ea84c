/*
 * Implements the customer-facing order operations: placing an order from a verified checkout,
 * reading one order or a filtered page of orders, confirming receipt, and recomputing an order's
 * fulfillment status from its item rows. Placing an order first loads the requested variants and
 * their products, requires each to be published, and resolves a shipping address only when the
 * checkout needs shipping. It then deducts tracked stock and inserts the order and its item rows
 * inside one reactive transaction, so a failed deduction or insert rolls back the earlier writes.
 * Page reads load the items for a whole page in one batch.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.data.relational.core.query.Criteria.where;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.CriteriaDefinition;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.OrderCodeGenerator;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

@Service
@Slf4j
@RequiredArgsConstructor
class OrderServiceImpl implements OrderService {

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final UserAddressRepository userAddressRepository;

    private final UserAddressService userAddressService;

    /**
     * Wraps the stock deductions and the order and item inserts of one checkout so they commit or
     * roll back together.
     */
    private final TransactionalOperator transactionalOperator;

    /**
     * Used where a repository method does not fit: dynamic criteria for paging, a column
     * projection of order items, and a conditional update of an order's fulfillment status.
     */
    private final R2dbcEntityOperations entityOperations;

    /**
     * Lombok's generated constructor only takes final fields that have no initializer, so this
     * generator is created here rather than injected.
     */
    private final OrderCodeGenerator orderCodeGenerator = new UuidOrderCodeGenerator();

    /**
     * Reads and validation come first and write nothing. Only once variants, products and the
     * address are all resolved does the transactional write step run. Collectors.toMap throws
     * IllegalStateException if two checkout items share a variant id, so the checkout must hold
     * one item per variant.
     */
    @Override
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        // Build a map of productVariantId to CheckoutItem
        var productVariantItemMap = context.getItems()
            .stream()
            .collect(Collectors.toMap(VerifiedCheckoutItem::getProductVariantId, Function.identity()));

        // Fails with a bad request if any requested variant is missing or unpublished, before
        // products or addresses are fetched.
        return fetchPublishedProductVariants(productVariantItemMap.keySet())
            .flatMap(variantMap -> {
                // prepare the data needed for order creation in parallel
                var productIds = variantMap.values()
                    .stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                // fetch products
                var getProducts = fetchPublishedProducts(productIds);
                // Mono.zip completes empty as soon as one source is empty, so a checkout with no
                // shipping address is wrapped in Optional to keep the zip emitting.
                var getShippingAddress = resolveShippingAddress(customerId, context)
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());
                // The variant map is passed through the tuple so the next stage has products,
                // variants and address together.
                return Mono.zip(getProducts, Mono.just(variantMap), getShippingAddress);
            })
            .flatMap(results -> {
                // create order and order items
                var productMap = results.getT1();
                var productVariantMap = results.getT2();
                var shippingAddress = results.getT3();

                // reserve stocks for product variants that require inventory tracking
                var reserveStocks = reserveStocks(productVariantItemMap, productVariantMap);
                // create order
                var createOrder = createOrder(customerId, context, shippingAddress.orElse(null))
                    .flatMap(order -> {
                        // Items are built after the order is saved because each item needs the
                        // generated order id.
                        return createOrderItems(order, productVariantItemMap, productVariantMap, productMap)
                            .collectList()
                            .zipWith(Mono.just(order));
                    });

                // Stock is deducted before the order row is inserted. If any deduction fails, or
                // the insert still fails after its retries, the transaction rolls back every
                // deduction already made.
                return reserveStocks.then(createOrder)
                    .as(transactionalOperator::transactional);
            })
            .map(orderResult -> {
                // build order response
                var orderItems = orderResult.getT1();
                var order = orderResult.getT2();
                // The response is built from the saved order and the saved item rows returned by
                // saveAll.
                var orderResponse = OrderViewMapper.toUserOrderResponse(order, orderItems);
                return OrderCreateResponse.builder()
                    .order(orderResponse)
                    .build();
            });
    }

    /**
     * Builds a new order with every status at its starting value and the total taken from the
     * checkout's payable amount. Notes are trimmed, and blank notes become null, so "  hi " is
     * stored as "hi" and "   " as null.
     */
    private Mono<Order> createOrder(Long customerId, CheckoutContext context,
        Order.@Nullable OrderShippingAddress shippingAddress) {
        var customerNotes = Optional.ofNullable(context.getCustomerNotes())
            .map(String::trim)
            .filter(notes -> !notes.isBlank())
            .orElse(null);
        var payableAmount = context.getCalculateResult().getPayableAmount();
        // On a DuplicateKeyException, retryWhen resubscribes from generateCode, so the save is
        // attempted again with the code that subscription produces. It backs off from 100 ms for
        // at most 10 retries, and any other error fails at once.
        return orderCodeGenerator.generateCode()
            .map(orderCode ->
                Order.builder()
                    .orderCode(orderCode)
                    .customerId(customerId)
                    .salesChannelId(context.getSalesChannelId())
                    .totalAmount(payableAmount)
                    .shippingAddress(shippingAddress)
                    .refundStatus(Order.RefundStatus.NONE)
                    .paymentStatus(Order.OrderPaymentStatus.PENDING)
                    .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
                    .customerNotes(customerNotes)
                    .build()
            )
            .flatMap(orderRepository::save)
            .retryWhen(Retry.backoff(10, Duration.ofMillis(100))
                .filter(DuplicateKeyException.class::isInstance));
    }

    /**
     * Builds one item per checkout entry and saves them all in one saveAll call. The unit price
     * and quantity come from the verified checkout item, and the title comes from the product at
     * order time.
     */
    private Flux<OrderItem> createOrderItems(Order order,
        Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap,
        Map<Long, Product> productMap) {
        var orderItems = productVariantItemMap.entrySet()
            .stream()
            .map(entry -> {
                var productVariantId = entry.getKey();
                var item = entry.getValue();
                var productVariant = productVariantMap.get(productVariantId);
                // This lookup always finds a product, because fetchPublishedProducts failed unless
                // it found every product id referenced by these variants.
                var product = productMap.get(productVariant.getProductId());
                // Use variant image if available, otherwise fall back to its product
                var imageUrl = Optional.ofNullable(productVariant.getImageUrl())
                    .filter(Predicate.not(String::isBlank))
                    .orElse(product.getCoverImageUrl());
                // The variant snapshot is stored with the item, so later edits to the variant do
                // not change what the order shows.
                return OrderItem.builder()
                    .orderId(order.getId())
                    .productVariantId(productVariantId)
                    .productId(productVariant.getProductId())
                    .unitPrice(item.getPrice())
                    .quantity(item.getQuantity())
                    .itemTitle(product.getTitle())
                    .itemImageUrl(imageUrl)
                    .productVariantSnapshot(buildProductVariantSnapshot(productVariant))
                    .build();
            })
            .toList();
        // Emits the saved items, which the caller collects into a list for the response.
        return orderItemRepository.saveAll(orderItems);
    }

    /**
     * Deducts the ordered quantity only for variants that track inventory. A deduction that
     * affects zero rows becomes an insufficient-stock error naming the variant id.
     */
    private Mono<Void> reserveStocks(Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap) {
        // flatMap starts the deductions concurrently. The first error cancels the others, and the
        // surrounding transaction rolls back any that already ran.
        return Flux.fromIterable(productVariantItemMap.entrySet())
            .flatMap(entry -> {
                var productVariantId = entry.getKey();
                var item = entry.getValue();
                var productVariant = productVariantMap.get(productVariantId);
                // A null trackInventory counts as not tracked, so that variant is skipped.
                if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
                    // skip reducing stock for product variants without inventory tracking
                    return Mono.empty();
                }
                // reduce stock
                return productVariantRepository.deductStock(productVariantId, item.getQuantity())
                    .filter(affectedRows -> affectedRows > 0)
                    .switchIfEmpty(Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.order.insufficientStock",
                            new Object[] {productVariantId},
                            "Insufficient stock for product variant: " + productVariantId
                        ))
                    );
            })
            .then();
    }

    /**
     * Looks up the order by code and customer together. Another customer's order therefore yields
     * the same not-found error as a missing code, and items are loaded only after the order is
     * found.
     */
    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.order.notFoundOrNotBelongToCustomer",
                    new Object[] {orderCode},
                    "Order not found or does not belong to the customer: %s".formatted(orderCode)
                ))
            )
            .flatMap(o -> orderItemRepository.findAllByOrderId(o.getId())
                .collectList()
                .map(items -> OrderViewMapper.toUserOrderResponse(o, items))
            );
    }

    /**
     * Builds the criteria once and reuses them for both the page select and the count, so the
     * total always matches the filter used for the content.
     */
    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable) {
        var q = buildQuery(customerId, query);
        // Page orders first
        return entityOperations.select(q.with(pageable), Order.class)
            .collectList()
            .flatMap(orders -> {
                // ReactivePageableExecutionUtils subscribes to this count only when the page size
                // and content cannot already fix the total, for example on a partial first page.
                Mono<Long> getCount = entityOperations.count(q, Order.class);
                return ReactivePageableExecutionUtils.getPage(orders, pageable, getCount);
            })
            // Batch load order items for all orders to avoid N+1 query
            .flatMap(page -> {
                // Every item for the page's orders is fetched in one IN query and grouped by order
                // id.
                var orderIds = page.stream().map(Order::getId).collect(Collectors.toSet());
                return orderItemRepository.findAllByOrderIdIn(orderIds)
                    .collectMultimap(OrderItem::getOrderId)
                    .map(orderToItemsMap ->
                        page.map(order -> {
                            // An order with no item rows has no key in the multimap, so get yields
                            // null here for that order.
                            var orderItems = orderToItemsMap.get(order.getId());
                            // Convert items and build order response
                            return OrderViewMapper.toUserOrderResponse(order, orderItems);
                        })
                    );
            });
    }

    /**
     * Archives the order only when it is found for this customer, is fulfilled, paid, and still
     * open. The first switchIfEmpty runs before the filter, so a missing order and an order in the
     * wrong state raise different errors.
     */
    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.notFoundOrNotBelongToCustomer",
                new Object[] {orderCode},
                "Order not found or does not belong to the customer: " + orderCode
            )))
            .filter(order -> Order.OrderFulfillmentStatus.FULFILLED.equals(order.getFulfillmentStatus())
                && Order.OrderPaymentStatus.PAID.equals(order.getPaymentStatus())
                && Order.OrderStatus.OPEN.equals(order.getStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.order.onlyPaidAndShippedCanBeReceived",
                    new Object[] {orderCode},
                    "Only paid and shipped orders can be marked as received: " + orderCode
                ))
            )
            .doOnNext(order -> order.setStatus(Order.OrderStatus.ARCHIVED))
            .flatMap(orderRepository::save)
            .then(); // convert order to Mono<Void> for returning
    }

    /**
     * Sums ordered and fulfilled quantities across the order's items and writes the derived status
     * only when it differs from the current one. An order with no item rows fails with a bad
     * request.
     */
    @Override
    public Mono<Void> refreshFulfillmentStatus(Order order) {
        // A local projection so only the two quantity columns are read from each item row.
        record Quantity(Integer quantity, Integer fulfilledQuantity) {
        }
        var orderId = order.getId();
        return entityOperations.select(OrderItem.class)
            .as(Quantity.class)
            .matching(Query.query(CriteriaDefinition.from(where("order_id").is(orderId)))
                .columns("quantity", "fulfilled_quantity"))
            .all()
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.fulfillment.orderItemsNotFound",
                    new Object[] {orderId},
                    "Order items not found for order id: " + orderId
                ))
            )
            .flatMap(items -> {
                // Null quantities are skipped rather than counted as zero inside the stream, so
                // they add nothing to either total.
                var totalQuantity = items.stream()
                    .map(Quantity::quantity)
                    .filter(Objects::nonNull)
                    .mapToInt(Integer::intValue)
                    .sum();
                var totalFulfilledQuantity = items.stream()
                    .map(Quantity::fulfilledQuantity)
                    .filter(Objects::nonNull)
                    .mapToInt(Integer::intValue)
                    .sum();
                // Items with quantities 2 and 3, fulfilled 1 and 0, give totals 5 and 1, which
                // leads to PROCESSING.
                var determinedStatus = determineFulfillmentStatus(totalQuantity, totalFulfilledQuantity);
                var previousStatus = order.getFulfillmentStatus();
                // The check uses the status on the Order passed in. The update below repeats it
                // against the stored row, so a row already changed elsewhere is left untouched.
                if (determinedStatus == previousStatus) {
                    if (log.isDebugEnabled()) {
                        log.debug("No fulfillment status change for order {}: totalQuantity={}, "
                                + "totalFulfilledQuantity={}, determinedStatus={}",
                            orderId, totalQuantity, totalFulfilledQuantity, determinedStatus);
                    }
                    return Mono.empty();
                }
                // Only update the row if its fulfillment status differs from the determined one
                return entityOperations.update(Order.class)
                    .matching(Query.query(CriteriaDefinition.from(where("id").is(orderId),
                        where("fulfillment_status").not(determinedStatus))))
                    .apply(Update.update("fulfillment_status", determinedStatus))
                    .doOnNext(affectedRows -> {
                        if (log.isDebugEnabled()) {
                            log.debug("Refreshed fulfillment status for order {}: totalQuantity={}, "
                                    + "totalFulfilledQuantity={}, determinedStatus={}, affectedRows={}",
                                orderId, totalQuantity, totalFulfilledQuantity, determinedStatus, affectedRows);
                        }
                        // The info line is written only when this call actually changed the row to
                        // FULFILLED, so concurrent refreshes log it at most once per change.
                        if (affectedRows > 0 && Order.OrderFulfillmentStatus.FULFILLED.equals(determinedStatus)) {
                            log.info("Order {} has been fully fulfilled", orderId);
                        }
                    })
                    .then();
            });
    }

    /**
     * Zero or negative fulfilled gives PENDING, fulfilled at or above the total gives FULFILLED,
     * and anything between gives PROCESSING. With a total of 5: fulfilled 0 gives PENDING, 3 gives
     * PROCESSING, and 5 or 6 gives FULFILLED.
     */
    private static Order.OrderFulfillmentStatus determineFulfillmentStatus(int totalQuantity,
        int fulfilledQuantity) {
        if (fulfilledQuantity <= 0) {
            return Order.OrderFulfillmentStatus.PENDING;
        }
        if (fulfilledQuantity >= totalQuantity) {
            return Order.OrderFulfillmentStatus.FULFILLED;
        }
        return Order.OrderFulfillmentStatus.PROCESSING;
    }

    /**
     * Keeps only published variants and requires the resulting map to hold as many entries as ids
     * requested. Asking for 3 ids with 2 published gives size 2, so the filter empties the Mono
     * and the error is raised. An empty id set yields an empty map that passes.
     */
    private Mono<Map<Long, ProductVariant>> fetchPublishedProductVariants(
        Set<Long> productVariantIds) {
        return productVariantRepository.findAllById(productVariantIds)
            .filter(variant ->
                ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .collectMap(ProductVariant::getId, Function.identity())
            .filter(l -> l.size() == productVariantIds.size())
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.productVariantsNotFound",
                null,
                "One or more product variants not found or not available"
            )));
    }

    /**
     * Same rule as for variants: every requested product must exist and be published, or one bad
     * request is raised without naming which one failed.
     */
    private Mono<Map<Long, Product>> fetchPublishedProducts(Set<Long> productIds) {
        return productRepository.findAllById(productIds)
            .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
            .collectMap(Product::getId, Function.identity())
            .filter(m -> m.size() == productIds.size())
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.productsNotFound",
                null, "One or more Products not found or not available"
            )));
    }

    /**
     * Returns empty when the checkout does not require shipping. Otherwise it resolves a customer
     * address and maps it into the order's embedded address.
     */
    private Mono<Order.OrderShippingAddress> resolveShippingAddress(Long customerId,
        CheckoutContext context) {
        if (!Boolean.TRUE.equals(context.getIsShippingRequired())) {
            log.debug("No shipping required for the order, skipping address resolution");
            return Mono.empty();
        }

        // Deferred so the context is read and the lookups start only when the zip in createOrder
        // subscribes.
        return Mono.defer(() -> {
                var addressId = context.getSelectedAddressId();
                // A selected saved address takes precedence over any address in the request. It
                // must belong to this customer, or a not-found error is raised.
                if (addressId != null) {
                    log.debug("Resolving shipping address with id: {}", addressId);
                    return userAddressRepository.findByIdAndCustomerId(addressId, customerId)
                        .<UserAddress>switchIfEmpty(Mono.error(() -> new NotFoundException(
                            "problemDetail.ecommerce.order.shippingAddressNotFound",
                            new Object[] {addressId},
                            "Shipping address not found: " + addressId
                        )));
                }
                // With no selected id, the request must carry an address; shipping without either
                // fails with a bad request.
                var address = context.getUserAddress();
                if (address == null) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.order.shippingAddressRequired",
                        null,
                        "Shipping address is required for physical products"
                    ));
                }
                // Check if should save as new address
                if (Boolean.TRUE.equals(context.getSaveAsNewAddress())) {
                    // Saving persists the address for the customer before it is copied into the
                    // order. Otherwise the request address is only converted and resolved.
                    log.debug("Creating new shipping address for customer: {}", customerId);
                    return userAddressService.create(address, customerId);
                }
                // Otherwise resolve the address from the request
                return userAddressService.convertAndResolve(address, customerId);
            })
            // convert to order shipping address
            .map(OrderServiceImpl::toShippingAddress);
    }

    /**
     * Copies the variant's identifying, shipping and dimension fields into the snapshot kept on
     * the order item.
     */
    private static OrderItem.ProductVariantSnapshot buildProductVariantSnapshot(
        ProductVariant variant) {
        // A variant with no spec values is stored with an empty list rather than null.
        var specValues =
            Optional.ofNullable(variant.getSpecValues())
                .map(DefaultJsonColumn::getData)
                .orElse(List.of());
        return OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(variant.getId())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .imageUrl(variant.getImageUrl())
            .specValues(specValues)
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .build();
    }


    /**
     * Copies the name, phone, region names and codes, street and postal code. The order keeps its
     * own copy, independent of later edits to the saved address.
     */
    private static Order.OrderShippingAddress toShippingAddress(UserAddress address) {
        return Order.OrderShippingAddress.builder()
            .firstName(address.getFirstName())
            .lastName(address.getLastName())
            .contactPhone(address.getContactPhone())
            .province(address.getProvince())
            .provinceCode(address.getProvinceCode())
            .city(address.getCity())
            .cityCode(address.getCityCode())
            .district(address.getDistrict())
            .districtCode(address.getDistrictCode())
            .streetAddress(address.getStreetAddress())
            .postalCode(address.getPostalCode())
            .build();
    }

    private static boolean hasSufficientStock(ProductVariant productVariant, int requestedQuantity) {
        if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
            // if not tracking inventory, assume stock is unlimited
            return true;
        }
        var stock = productVariant.getStock();
        return stock != null && stock >= requestedQuantity;
    }


    private static boolean isPhysicalProductVariant(ProductVariant productVariant) {
        return Boolean.TRUE.equals(productVariant.getIsShippingRequired());
    }

    /**
     * Always restricts by customer id, adds a filter for each non-null, non-empty input, and joins
     * every criterion with AND.
     */
    private Query buildQuery(Long customerId, OrderUcQuery query) {
        var criteria = new ArrayList<Criteria>();
        criteria.add(Criteria.where("customerId").is(customerId));
        if (StringUtils.hasText(query.keyword())) {
            // The keyword is wrapped in % on both sides, so it matches anywhere in the order code.
            criteria.add(Criteria.where("orderCode").like("%" + query.keyword() + "%"));
        }
        // Only add status-in logic if collections are not empty
        if (!CollectionUtils.isEmpty(query.statuses())) {
            // Filter by Order.OrderStatus
            criteria.add(Criteria.where("status").in(query.statuses()));
        }
        if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
            criteria.add(Criteria.where("paymentStatus").in(query.paymentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
            criteria.add(Criteria.where("fulfillmentStatus").in(query.fulfillmentStatuses()));
        }
        // With only the customer criterion present, the query returns all of that customer's
        // orders.
        return Query.query(Criteria.from(criteria));
    }
}
