package run.halo.app.ecommerce.fulfillment;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.FulfillmentRequest;

/**
 * Turns a fulfillment request into the items and labels of a fulfillment.
 */
public interface FulfillmentProviderService {

    /**
     * The provider this service serves.
     *
     * @return the provider
     */
    FulfillmentProvider getProvider();

    /**
     * The type of the fulfillments this service creates.
     *
     * @return the fulfillment type
     */
    FulfillmentType getType();

    /**
     * Fill the context's fulfillment items and labels from its request.
     *
     * @param context the fulfillment being created
     * @return empty when complete
     */
    Mono<Void> process(FulfillmentContext context);

    /**
     * A fulfillment being created: the request, the order items it names (by ID), the unsaved
     * fulfillment and the lists of items and labels to fill.
     */
    @Builder
    record FulfillmentContext(
        FulfillmentRequest request,
        Fulfillment fulfillment,
        Map<Long, OrderItem> orderItemMap,
        List<FulfillmentItem> fulfillmentItems,
        List<FulfillmentLabel> fulfillmentLabels
    ) {
    }
}
