package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

/**
 * Service for payment sessions.
 */
public interface PaymentSessionService {

    /**
     * Get a customer's payment session.
     *
     * @param sessionCode the session code
     * @param customerId the customer id
     * @return the session
     */
    Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode, Long customerId);

    /**
     * List the payment sessions of an order.
     *
     * @param orderId the order id
     * @return the sessions as the admin sees them
     */
    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);

    /**
     * List the paid or authorized sessions of a customer's order.
     *
     * @param orderCode the order code
     * @param customerId the customer id
     * @return the sessions
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);

    /**
     * Cancel a payment session that is not paid.
     *
     * @param sessionCode the session code
     * @return the cancelled session
     */
    Mono<PaymentSession> cancelPaymentSession(String sessionCode);

    /**
     * Set the status of a payment session.
     *
     * @param sessionCode the session code
     * @param status the new status
     * @return the updated session
     */
    Mono<PaymentSession> updateSessionStatus(String sessionCode,
        PaymentSession.PaymentSessionStatus status);

    /**
     * Mark the session of a gateway trade paid, and its order.
     *
     * @param gatewayTradeNo the gateway's trade number
     * @return the paid session
     */
    Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo);

    /**
     * Mark pending sessions past their expiry expired.
     *
     * @return the number of expired sessions
     */
    Mono<Long> cleanExpiredSessions();
}
