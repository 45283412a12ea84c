package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

/**
 * Service for paying orders through the payment providers.
 */
public interface PaymentService {

    /**
     * Pay a customer's order with a payment method, reusing its open session.
     *
     * @param orderCode the order code
     * @param customerId the customer id
     * @param request the payment method and how to hand the customer over
     * @param exchange the customer's request
     * @return the session and what the customer is handed
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Pay an open, pending order with a payment method, reusing its open session.
     *
     * @param order the order
     * @param request the payment method and how to hand the customer over
     * @param exchange the customer's request
     * @return the session and what the customer is handed
     */
    Mono<PaymentInitiateResponse> initiatePayment(Order order, PaymentInitiateRequest request,
        ServerWebExchange exchange);

    /**
     * Pay an open, pending order in a given session.
     *
     * @param order the order
     * @param session the payment session of the order
     * @param request how to hand the customer over
     * @param exchange the customer's request
     * @return the session and what the customer is handed
     */
    Mono<PaymentInitiateResponse> initiatePayment(Order order, PaymentSession session,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Pay again in a customer's existing session.
     *
     * @param sessionCode the session code
     * @param customerId the customer id
     * @param request how to hand the customer over
     * @param exchange the customer's request
     * @return the session and what the customer is handed
     */
    Mono<PaymentInitiateResponse> reinitiatePayment(String sessionCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Handle a gateway's callback for a session and record the payment result.
     *
     * @param sessionCode the session code
     * @param exchange the gateway's request
     * @return the response to the gateway, empty if the session is unknown
     */
    Mono<ServerResponse> handlePaymentCallback(String sessionCode, ServerWebExchange exchange);

    /**
     * Ask the gateway about a customer's unfinished session and record the result.
     *
     * @param sessionCode the session code
     * @param customerId the customer id
     * @return empty Mono
     */
    Mono<Void> syncPaymentStatus(String sessionCode, Long customerId);
}
