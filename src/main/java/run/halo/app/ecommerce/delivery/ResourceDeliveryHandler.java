/*
 * Fulfils an order item whose delivery type is RESOURCE by granting the buyer a record for each
 * digital resource linked to the item's product variant. It first loads the order to learn the
 * customer, then loads the variant's resources. It builds one CustomerDigitalResource per resource
 * with a freshly generated public id and saves the whole batch. The config is checked only for its
 * type, and its contents are not read.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.ResourceDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.repository.DigitalResourceRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.PublicIdGenerator;

@Slf4j
@Component
@RequiredArgsConstructor
class ResourceDeliveryHandler implements VirtualDeliveryHandler {

    private final DigitalResourceRepository digitalResourceRepository;
    private final CustomerDigitalResourceRepository customerDigitalResourceRepository;
    private final PublicIdGenerator publicIdGenerator;
    private final OrderRepository orderRepository;

    private Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType) {
        return VirtualDeliveryConfig.DeliveryType.RESOURCE.equals(deliveryType);
    }

    @Override
    public Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData) {
        // A wrong or null config fails as an error Mono before any repository is queried.
        if (!(configData instanceof ResourceDeliveryConfig)) {
            return Mono.error(
                new IllegalArgumentException("Invalid config type for resource delivery: " +
                    (configData != null ? configData.getClass().getName() : "null")));
        }

        log.info("Starting resource delivery for order item {}", orderItem.getId());

        // The order comes first because the customer id is taken from it, and a missing order ends
        // with IllegalStateException. collectList emits an empty list rather than nothing, so the
        // filter is what lets switchIfEmpty reject a variant with no resources. Records are built
        // per resource, not per unit, so two resources and a quantity of 3 give two records.
        // flatMap may finish the ids out of order, and all records go to a single saveAll.
        return this.orderRepository.findById(orderItem.getOrderId())
            .switchIfEmpty(Mono.error(
                new IllegalStateException("Order not found for order item " + orderItem.getId())))
            .flatMap(order -> this.digitalResourceRepository
                .findByProductVariantId(orderItem.getProductVariantId())
                .collectList()
                .filter(Predicate.not(List::isEmpty))
                .switchIfEmpty(Mono.error(
                    new IllegalStateException("No digital resources found for product variant "
                        + orderItem.getProductVariantId())))
                .flatMapIterable(Function.identity())
                .flatMap(resource -> this.publicIdGenerator.generate()
                    .map(publicId -> {
                        // 创建客户数字资源记录
                        var now = this.clock.instant();
                        // One instant is read per record, so createdAt and updatedAt start equal.
                        // The id is left unset.
                        return CustomerDigitalResource.builder()
                            .publicId(publicId)
                            .customerId(order.getCustomerId())
                            .orderItemId(orderItem.getId())
                            .orderId(order.getId())
                            .digitalResourceId(resource.getId())
                            .resourceName(resource.getName())
                            .resourceType(resource.getResourceType())
                            .attachmentId(resource.getAttachmentId())
                            .resourceUrl(resource.getResourceUrl())
                            .createdAt(now)
                            .updatedAt(now)
                            .build();
                    }))
                .collectList()
                .flatMapMany(this.customerDigitalResourceRepository::saveAll)
                .then());
    }
}
