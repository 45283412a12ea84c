/*
 * Serves payment sessions to customers and to the console, and moves sessions through their
 * statuses. Customer-facing reads always pass the customer id into an order lookup, so a session
 * or order that belongs to someone else fails the same way as a missing one. Each response pairs a
 * session with its stored payment method and with the PaymentMethodProvider bean whose getProvider
 * matches that method's provider, looked up in the Spring context at call time.
 * handlePaymentSuccess marks a session paid and then its order paid inside one transaction.
 * cleanExpiredSessions moves overdue pending sessions to expired in one bulk update.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.infra.exception.NotFoundException;

@Slf4j
@Service
@RequiredArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final PaymentSessionRepository paymentSessionRepository;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    /**
     * Used only by cleanExpiredSessions, to change many rows with a single update statement.
     */
    private final R2dbcEntityOperations entityOperations;

    /**
     * Queried by getProviderMap on every response conversion, so provider beans are resolved at
     * call time.
     */
    private final ApplicationContext applicationContext;

    @Override
    public Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode, Long customerId) {
        // zipWhen emits only when the order lookup also finds a row for this customer, so an
        // unknown session code and another customer's session both reach the same
        // BadRequestException.
        return paymentSessionRepository.findBySessionCode(sessionCode)
                .zipWhen(session -> orderRepository.findByIdAndCustomerId(session.getOrderId(), customerId))
                .switchIfEmpty(Mono.error(() -> new BadRequestException("problemDetail.ecommerce.paymentSession.notFoundOrNotBelongToYou", null, "Payment session not found or does not belong to you")))
                .flatMap(tuple2 -> {
                    PaymentSession session = tuple2.getT1();
                    Order order = tuple2.getT2();
                    // If the session's payment method row is not found, map never runs and the
                    // caller gets an empty Mono rather than an error.
                    return paymentMethodRepository.findById(session.getPaymentMethodId())
                        .map(method -> {
                            Map<PaymentProvider, PaymentMethodProvider> providerMap = getProviderMap();
                            // The provider is null when no bean reports this method's provider,
                            // and PaymentSessionUcResponse.from receives it as it is.
                            PaymentMethodProvider provider = providerMap.get(method.getProvider());
                            return PaymentSessionUcResponse.from(order, session, method, provider);
                        });
                });
    }

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        // Sessions are gathered into a list first so that convertToConsoleResponse can fetch all
        // their payment methods in one batch; no customer check is made and sessions of every
        // status are included.
        return paymentSessionRepository.findAllByOrderId(orderId)
                .collectList()
                .flatMapMany(this::convertToConsoleResponse);
    }

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // Ownership is enforced by matching the order code together with the customer id. Only
        // SUCCESS and AUTHORIZED sessions are then listed, so pending, cancelled or expired
        // attempts are not returned.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException("problemDetail.ecommerce.paymentSession.orderNotFoundOrNotBelongToYou", null, "Order not found or does not belong to you")))
            .flatMapMany(o -> paymentSessionRepository.findAllByOrderIdAndStatusIn(o.getId(), List.of(PaymentSessionStatus.SUCCESS, PaymentSessionStatus.AUTHORIZED)).collectList()
                .flatMapMany(paymentSessions -> convertToUcResponse(paymentSessions, o))
            );
    }

    @Override
    public Mono<PaymentSession> cancelPaymentSession(String sessionCode) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.paymentSession.notFound", new Object[]{sessionCode}, "Payment session not found: %s".formatted(sessionCode))))
                .flatMap(session -> {
                    // Only SUCCESS is refused; any other status, including EXPIRED or an already
                    // CANCELLED session, is overwritten with CANCELLED and saved again.
                    if (session.getStatus() == PaymentSessionStatus.SUCCESS) {
                        // This surfaces as a plain IllegalStateException rather than one of the
                        // problemDetail exceptions used elsewhere in this class.
                        return Mono.error(() -> new IllegalStateException("Cannot cancel a successful payment session"));
                    }
                    session.setStatus(PaymentSessionStatus.CANCELLED);
                    session.setUpdatedAt(Instant.now());
                    return paymentSessionRepository.save(session);
                });
    }

    @Override
    public Mono<PaymentSession> updateSessionStatus(String sessionCode, PaymentSessionStatus status) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.paymentSession.notFound", new Object[]{sessionCode}, "Payment session not found: %s".formatted(sessionCode))))
                .flatMap(session -> {
                    // Any status is accepted with no transition check, and the order row is never
                    // touched here; only handlePaymentSuccess also updates the order.
                    session.setStatus(status);
                    session.setUpdatedAt(Instant.now());
                    // paidAt is stamped only for SUCCESS; every other status keeps whatever paidAt
                    // the session already had.
                    if (status == PaymentSessionStatus.SUCCESS) {
                        session.setPaidAt(Instant.now());
                    }
                    return paymentSessionRepository.save(session);
                });
    }

    @Override
    @Transactional
    public Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo) {
        return paymentSessionRepository.findByGatewayTradeNo(gatewayTradeNo)
                .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.paymentSession.notFoundForTrade", new Object[]{gatewayTradeNo}, "Payment session not found for trade: " + gatewayTradeNo)))
                .flatMap(session -> {
                    // A session that is already SUCCESS is returned unchanged, without saving it
                    // or touching the order, so repeating the call for the same trade number has
                    // no further effect.
                    if (session.getStatus() == PaymentSessionStatus.SUCCESS) {
                        return Mono.just(session);
                    }
                    // 1. Update payment session
                    session.setStatus(PaymentSessionStatus.SUCCESS);
                    session.setPaidAt(Instant.now());
                    session.setUpdatedAt(Instant.now());
                    
                    // The order is loaded only after the session save succeeds. With
                    // @Transactional on this method, both saves share one transaction, so an error
                    // while saving the order rolls back the session change.
                    return paymentSessionRepository.save(session)
                            .flatMap(savedSession ->
                                // 2. Update order status
                                orderRepository.findById(savedSession.getOrderId())
                                    .flatMap(order -> {
                                        // This runs only when an order row exists; if none matches
                                        // the session's order id, thenReturn still emits the saved
                                        // session.
                                        order.setPaymentStatus(OrderPaymentStatus.PAID);
                                        // The order takes the session's paidAt, so both rows carry
                                        // the same payment time.
                                        order.setPaidAt(savedSession.getPaidAt());
                                        order.setUpdatedAt(Instant.now());
                                        return orderRepository.save(order);
                                    })
                                    .thenReturn(savedSession)
                            );
                });
    }

    @Override
    public Mono<Long> cleanExpiredSessions() {
        // Instant.now() is taken when this method is called, not when the returned Mono is
        // subscribed. Only PENDING rows whose expire_at is strictly earlier become EXPIRED, and
        // the Mono emits the number of rows changed. Other columns, updatedAt included, keep their
        // values.
        return entityOperations.update(PaymentSession.class)
                .matching(Query.query(Criteria.where("status").is(PaymentSessionStatus.PENDING)
                    .and(Criteria.where("expire_at").lessThan(Instant.now()))
                ))
                .apply(Update.update("status", PaymentSessionStatus.EXPIRED));
    }
    
    /**
     * Convert payment sessions to console response with payment method information.
     */
    private Flux<PaymentSessionConsoleResponse> convertToConsoleResponse(List<PaymentSession> sessions) {
        // Collect payment method IDs
        Set<Long> methodIds = sessions.stream()
                .map(PaymentSession::getPaymentMethodId)
                .collect(Collectors.toSet());
        
        // Distinct method ids are fetched in one query and keyed by id. The sessions are then
        // mapped in their own list order, not in the order the methods come back.
        return paymentMethodRepository.findAllById(methodIds)
                .collectMap(PaymentMethod::getId)
                .map(methodMap -> sessions.stream()
                        .map(session -> {
                            PaymentMethod method = methodMap.get(session.getPaymentMethodId());
                            Map<PaymentProvider, PaymentMethodProvider> providerMap = getProviderMap();
                            PaymentMethodProvider provider = providerMap.get(method.getProvider());
                            return PaymentSessionConsoleResponse.from(session, method, provider);
                        })
                )
                .flatMapMany(Flux::fromStream);
    }

    /**
     * Builds a provider-to-bean map from every PaymentMethodProvider bean. Collectors.toMap throws
     * IllegalStateException if two beans return the same provider, and a provider with no bean has
     * no entry, so get returns null for it.
     */
    private Map<PaymentProvider, PaymentMethodProvider> getProviderMap() {
        return applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values()
            .stream()
            .collect(Collectors.toMap(PaymentMethodProvider::getProvider, Function.identity()));
    }

    private Flux<PaymentSessionUcResponse> convertToUcResponse(List<PaymentSession> sessions, Order order) {
        // Collect payment method IDs
        Set<Long> methodIds = sessions.stream()
                .map(PaymentSession::getPaymentMethodId)
                .collect(Collectors.toSet());
        
        // Uses the same batching as convertToConsoleResponse, but every entry is built against the
        // one order passed in, which listByOrderCode has already matched to the customer.
        return paymentMethodRepository.findAllById(methodIds)
                .collectMap(PaymentMethod::getId)
                .map(methodMap -> sessions.stream()
                        .map(session -> {
                            PaymentMethod method = methodMap.get(session.getPaymentMethodId());
                            Map<PaymentProvider, PaymentMethodProvider> providerMap = getProviderMap();
                            PaymentMethodProvider provider = providerMap.get(method.getProvider());
                            return PaymentSessionUcResponse.from(order, session, method, provider);
                        })
                )
                .flatMapMany(Flux::fromStream);
    }
}
