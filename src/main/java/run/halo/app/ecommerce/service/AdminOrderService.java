package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;

/**
 * The admin's view of the orders.
 */
public interface AdminOrderService {

    Mono<AdminOrderResponse> getOrderById(Long id);

    /**
     * The query filters and the pageable sorts and slices; the page also carries the total count.
     */
    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    /**
     * Mark a pending order paid (a payment made outside the gateways), cancel its open payment
     * sessions and publish an {@code OrderPaidEvent}.
     *
     * @param id the order id
     * @return empty when done
     */
    Mono<Void> markOrderAsPaid(Long id);
}
