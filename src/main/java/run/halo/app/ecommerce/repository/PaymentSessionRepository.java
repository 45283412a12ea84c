package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * Repository for PaymentSession operations.
 */
public interface PaymentSessionRepository
    extends R2dbcRepository<PaymentSession, Long> {

    /**
     * Finds a payment session by session code.
     *
     * @param sessionCode the session code
     * @return mono of session, empty if not found
     */
    Mono<PaymentSession> findBySessionCode(String sessionCode);

    /**
     * Finds a payment session by gateway trade number.
     *
     * @param gatewayTradeNo the gateway trade number
     * @return mono of session, empty if not found
     */
    Mono<PaymentSession> findByGatewayTradeNo(String gatewayTradeNo);

    /**
     * Finds all payment sessions for an order.
     *
     * @param orderId the order ID
     * @return flux of sessions
     */
    Flux<PaymentSession> findAllByOrderId(Long orderId);

    /**
     * Finds all payment sessions for an order with given statuses.
     *
     * @param orderId   the order ID
     * @param statuses  collection of statuses to filter by
     * @return flux of matching sessions
     */
    Flux<PaymentSession> findAllByOrderIdAndStatusIn(
        Long orderId,
        Collection<PaymentSession.PaymentSessionStatus> statuses
    );

    /**
     * Finds the first payment session for an order with given payment method and status.
     *
     * @param orderId         the order ID
     * @param paymentMethodId the payment method ID
     * @param status          the session status
     * @return mono of session, empty if not found
     */
    Mono<PaymentSession> findFirstByOrderIdAndPaymentMethodIdAndStatus(
        Long orderId,
        Long paymentMethodId,
        PaymentSession.PaymentSessionStatus status
    );
}
