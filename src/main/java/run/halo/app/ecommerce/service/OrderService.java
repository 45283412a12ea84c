package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Customer-facing order operations. Apart from refreshFulfillmentStatus, every method takes the
 * customer ID along with the order key.
 */
public interface OrderService {
    Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context);

    /**
     * Get order by order code for a specific customer.
     *
     * @param customerId customer ID
     * @param orderCode order code
     * @return order response
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Pages only this customer's orders. The OrderUcQuery fields narrow the result further.
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable);

    /**
     * Takes the order code plus the customer ID, the same pair used by getOrderByCode.
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

    /**
     * Refresh order fulfillment status.
     *
     * @param order order entity
     * @return empty Mono
     */
    Mono<Void> refreshFulfillmentStatus(
        Order order
    );

    /**
     * Query criteria for order listing in user center.
     *
     * @param keyword the search keyword, can be order code or product name
     * @param paymentStatuses the payment statuses to filter
     * @param fulfillmentStatuses the fulfillment statuses to filter
     * @param statuses the order statuses to filter
     */
    record OrderUcQuery(@Size(max = 100) String keyword,
                        List<Order.OrderPaymentStatus> paymentStatuses,
                        List<Order.OrderFulfillmentStatus> fulfillmentStatuses,
                        List<Order.OrderStatus> statuses) {

        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                .name("keyword")
                .in(ParameterIn.QUERY)
                .description("The keyword to search orders. Can be order code or product name.")
                .implementation(String.class)
            );
            builder.parameter(parameterBuilder()
                .name("paymentStatuses")
                .in(ParameterIn.QUERY)
                .description("The payment statuses to filter orders.")
                .implementationArray(Order.OrderPaymentStatus.class)
            );
            builder.parameter(parameterBuilder()
                .name("fulfillmentStatuses")
                .in(ParameterIn.QUERY)
                .description("The fulfillment statuses to filter orders.")
                .implementationArray(Order.OrderFulfillmentStatus.class)
            );
            builder.parameter(parameterBuilder()
                .name("statuses")
                .in(ParameterIn.QUERY)
                .description("The order statuses to filter orders.")
                .implementationArray(Order.OrderStatus.class)
            );
        }
    }
}
