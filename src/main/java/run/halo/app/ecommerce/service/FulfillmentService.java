/*
 * Declares reactive fulfillment operations for orders: creating one from a request, and listing
 * them per order as console views or per order code and customer as user-center views. It also
 * reads items for one or many fulfillments and finds IDs of fulfillments retryable within a
 * maximum retry count.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;

public interface FulfillmentService {

    Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request);

    Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId);

    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);

    Flux<FulfillmentItem> listItems(Long fulfillmentId);

    Flux<FulfillmentItem> listItems(Collection<Long> fulfillmentIds);

    Flux<Long> findRetryableFulfillments(int maxRetryCount);
}
