/*
 * Assembles fulfillment views for two audiences, console and Uc, from a fulfillment, its items and
 * its labels. Each method collects the distinct order item IDs once and runs batched repository
 * queries. It groups the results into maps keyed by order item ID, zips them, and then builds one
 * response per item from those maps. The Uc view also loads the order items and reuses
 * OrderViewMapper.toUserOrderItemResponse for them. An item with no matching resources or CDKs
 * gets null for those lists instead of an empty list.
 */
package run.halo.app.ecommerce.service.mapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CdkResponse;
import run.halo.app.ecommerce.model.CdkUcResponse;
import run.halo.app.ecommerce.model.CustomerDigitalResourceResponse;
import run.halo.app.ecommerce.model.CustomerDigitalResourceUcResponse;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentItemConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentItemResponse;
import run.halo.app.ecommerce.model.FulfillmentLabelResponse;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;

@Component
@RequiredArgsConstructor
public class FulfillmentViewMapper {

    private final CustomerDigitalResourceRepository customerDigitalResourceRepository;
    private final CdkRepository cdkRepository;
    private final OrderItemRepository orderItemRepository;

    public Mono<FulfillmentConsoleResponse> toConsoleResponse(
        Fulfillment fulfillment,
        Collection<FulfillmentItem> items,
        Collection<FulfillmentLabel> labels
    ) {
        // Labels are converted synchronously, before any query runs, and do not depend on the
        // lookups below.
        var labelResponses = labels.stream()
            .map(FulfillmentLabelResponse::from)
            .toList();

        // The same ID set feeds both queries, so each table is read in one batch rather than once
        // per item.
        var orderItemIds = collectOrderItemIds(items);
        // collectMultimap groups all rows that share an order item ID under that key. Nothing is
        // queried until zip subscribes.
        var getResources = customerDigitalResourceRepository.findByOrderItemIdIn(orderItemIds)
            .collectMultimap(CustomerDigitalResource::getOrderItemId);
        var getCdks = cdkRepository.findByOrderItemIdIn(orderItemIds)
            .collectMultimap(Cdk::getOrderItemId);

        // collectMultimap emits a map even when no rows match, empty in that case, so zip still
        // fires the combinator when an order has no resources or CDKs.
        return Mono.zip(
            getResources,
            getCdks,
            (resourceMap, cdkMap) -> {
                // Responses follow the iteration order of the items collection, and each item
                // looks up its own entries in the grouped maps.
                var itemResponses = items.stream()
                    .map(item -> toConsoleItemResponse(item, resourceMap, cdkMap))
                    .toList();

                return FulfillmentConsoleResponse.builder()
                    .id(fulfillment.getId())
                    .orderId(fulfillment.getOrderId())
                    .type(fulfillment.getType())
                    .status(fulfillment.getStatus())
                    .failureMessage(fulfillment.getFailureMessage())
                    .retryCount(fulfillment.getRetryCount())
                    .nextRetryAt(fulfillment.getNextRetryAt())
                    .items(itemResponses)
                    .labels(labelResponses)
                    .processedAt(fulfillment.getProcessedAt())
                    .completedAt(fulfillment.getCompletedAt())
                    .updatedAt(fulfillment.getUpdatedAt())
                    .build();
            }
        );
    }

    public Mono<FulfillmentUcResponse> toUcResponse(
        Fulfillment fulfillment,
        Collection<FulfillmentItem> items,
        Collection<FulfillmentLabel> labels
    ) {
        var labelResponses = labels.stream()
            .map(FulfillmentLabelResponse::from)
            .toList();

        var orderItemIds = collectOrderItemIds(items);
        var getResources = customerDigitalResourceRepository.findByOrderItemIdIn(orderItemIds)
            .collectMultimap(CustomerDigitalResource::getOrderItemId);
        var getCdks = cdkRepository.findByOrderItemIdIn(orderItemIds)
            .collectMultimap(Cdk::getOrderItemId);
        // collectMap keeps one OrderItem per ID. An ID with no stored order item is simply absent
        // from this map.
        var getOrderItems = orderItemRepository.findAllById(orderItemIds)
            .collectMap(OrderItem::getId);

        // The tuple slots follow the argument order: T1 holds resources, T2 holds CDKs and T3
        // holds order items.
        return Mono.zip(getResources, getCdks, getOrderItems)
            .map(tuple3 -> {
                var resourceMap = tuple3.getT1();
                var cdkMap = tuple3.getT2();
                var orderItems = tuple3.getT3();

                var itemResponses = items.stream()
                    .map(item -> toUcItemResponse(item, orderItems, resourceMap, cdkMap))
                    .toList();

                // The Uc view carries fewer fields than the console view and leaves out the ID,
                // order ID, failure message, retry data and processing timestamps.
                return FulfillmentUcResponse.builder()
                    .type(fulfillment.getType())
                    .status(fulfillment.getStatus())
                    .items(itemResponses)
                    .labels(labelResponses)
                    .completedAt(fulfillment.getCompletedAt())
                    .build();
            });
    }

    /**
     * Null IDs are dropped and duplicates are merged. For example, items with order item IDs 5, 5
     * and null produce the set {5}.
     */
    private static Set<Long> collectOrderItemIds(Collection<FulfillmentItem> items) {
        return items.stream()
            .map(FulfillmentItem::getOrderItemId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    private static FulfillmentItemConsoleResponse toConsoleItemResponse(
        FulfillmentItem item,
        Map<Long, Collection<CustomerDigitalResource>> resourceMap,
        Map<Long, Collection<Cdk>> cdkMap
    ) {
        // getOrDefault gives an empty list to any item whose order item ID has no rows in the map,
        // which also covers items whose ID was null.
        var resources = resourceMap.getOrDefault(item.getOrderItemId(), List.of());
        var cdks = cdkMap.getOrDefault(item.getOrderItemId(), List.of());
        var digitalResources = resources.stream()
            .map(CustomerDigitalResourceResponse::fromEntity)
            .toList();
        var cdkResponses = cdks.stream()
            .map(CdkResponse::fromEntity)
            .toList();

        // An empty list is turned into null, so the response holds null rather than an empty array
        // when an item has nothing attached.
        return FulfillmentItemConsoleResponse.builder()
            .quantity(item.getQuantity())
            .instructions(item.getInstructions())
            .digitalResources(digitalResources.isEmpty() ? null : digitalResources)
            .cdks(cdkResponses.isEmpty() ? null : cdkResponses)
            .build();
    }

    private static FulfillmentItemResponse toUcItemResponse(
        FulfillmentItem item,
        Map<Long, OrderItem> orderItemMap,
        Map<Long, Collection<CustomerDigitalResource>> resourceMap,
        Map<Long, Collection<Cdk>> cdkMap
    ) {
        var resources = resourceMap.getOrDefault(item.getOrderItemId(), List.of());
        var cdks = cdkMap.getOrDefault(item.getOrderItemId(), List.of());

        var digitalResources = resources.stream()
            .map(CustomerDigitalResourceUcResponse::fromEntity)
            .toList();
        var cdkResponses = cdks.stream()
            .map(CdkUcResponse::fromEntity)
            .toList();

        // An item whose order item is missing from the map gets a null orderItem rather than
        // causing an error.
        var orderItemResponse = Optional.ofNullable(orderItemMap.get(item.getOrderItemId()))
            .map(OrderViewMapper::toUserOrderItemResponse)
            .orElse(null);

        return FulfillmentItemResponse.builder()
            .quantity(item.getQuantity())
            .orderItem(orderItemResponse)
            .instructions(item.getInstructions())
            .digitalResources(digitalResources.isEmpty() ? null : digitalResources)
            .cdks(cdkResponses.isEmpty() ? null : cdkResponses)
            .build();
    }
}
