/*
 * Strategy contract for delivering a virtual order item under one delivery type.
 */
package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

public interface VirtualDeliveryHandler {

    /**
     * Lets a caller pick the handler matching an item's delivery type.
     */
    boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType);

    Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData);
}
