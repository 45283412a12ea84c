/*
 * Runs the payment lifecycle of an order. To start a payment it reuses or builds a pending payment
 * session, hands a context to the provider bean that matches the payment method, then saves the
 * session with the gateway payload. Provider callbacks and customer-triggered syncs both read the
 * session held by the context after the provider finishes, and branch on its status. SUCCESS and
 * AUTHORIZED run a conditional order update and a session save in one transaction, and any other
 * status only saves the session. A paid order also publishes an OrderPaidEvent once that
 * transaction has completed.
 */
package run.halo.app.ecommerce.service.impl;

import java.net.URI;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.OrderStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.payment.PaymentCallbackContext;
import run.halo.app.ecommerce.payment.PaymentInitiateContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.payment.PaymentQueryContext;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.infra.ExternalUrlSupplier;

/**
 * Collaborators come in through the Lombok-generated constructor for the final fields, except the
 * session code generator, which is created inline, and the clock, which is not final.
 */
@Service
@Slf4j
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService {

    /**
     * Used only for freshly built sessions. A session created at 10:00 UTC gets an expireAt of
     * 10:30 UTC, while a reused pending session keeps the expiry it already had.
     */
    private static final Duration DEFAULT_SESSION_EXPIRE_DURATION = Duration.ofMinutes(30);

    private final PaymentSessionRepository paymentSessionRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ApplicationContext applicationContext;

    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Session codes become path segments of the notify URL and are the lookup key for callbacks,
     * re-initiation and sync, so each generated code must identify a single session.
     */
    private final SessionCodeGenerator sessionCodeGenerator = new UuidSessionCodeGenerator();

    private final ReactiveTransactionManager txManager;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Supplies both a new session's expiry and the instant passed when an order is marked paid.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // If no order has this code for this customer, the flatMap never runs and the result
        // completes empty instead of failing.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .flatMap(order -> initiatePayment(order, request, exchange));
    }

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(Order order,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // Both status checks return lazily built errors, so the exception message is only
        // assembled if something subscribes.
        if (!OrderStatus.OPEN.equals(order.getStatus())) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.orderNotOpen",
                new Object[]{order.getOrderCode()},
                "Order " + order.getOrderCode() + " is not open"
            ));
        }

        if (!OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.orderNotPendingPayment",
                new Object[]{order.getOrderCode()},
                "Order " + order.getOrderCode() + " is not in pending payment status"
            ));
        }

        // Only this first-time path needs the id, because re-initiation takes the method from the
        // existing session.
        if (request.paymentMethodId() == null) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.paymentMethodIdRequired",
                null,
                "Payment method ID must be provided for first time payment initiation"
            ));
        }
        // An order with no items yields an empty list, not an empty Mono, so the flow continues
        // and fails later in buildPaymentDescription.
        Mono<List<OrderItem>> getOrderItems = orderItemRepository.findAllByOrderId(order.getId())
            .collectList();
        Mono<PaymentMethod> getPaymentMethod = paymentMethodRepository.findById(
            request.paymentMethodId());

        // Mono.zip completes empty if either source is empty, so an unknown payment method id ends
        // the whole call with no value and no error.
        return Mono.zip(getOrderItems, getPaymentMethod)
            .flatMap(tuple2 -> {
                var orderItems = tuple2.getT1();
                var paymentMethod = tuple2.getT2();
                // Looking up a PENDING session for the same order and method lets repeated
                // attempts share one session. Mono.defer means a code is only generated when no
                // such session exists.
                return paymentSessionRepository
                    .findFirstByOrderIdAndPaymentMethodIdAndStatus(
                        order.getId(),
                        paymentMethod.getId(),
                        PaymentSessionStatus.PENDING
                    ).switchIfEmpty(
                        Mono.defer(() ->
                            sessionCodeGenerator.generateCode().map(sessionCode ->
                                PaymentSession.builder()
                                    .orderId(order.getId())
                                    .paymentMethodId(paymentMethod.getId())
                                    .sessionCode(sessionCode)
                                    .status(PaymentSessionStatus.PENDING)
                                    .amount(order.getTotalAmount())
                                    .expireAt(clock.instant()
                                        .plus(DEFAULT_SESSION_EXPIRE_DURATION))
                                    .build()
                            )
                        )
                    ).map(paymentSession -> {
                        // The external URL comes from the current request, and both the notify URL
                        // and the return URL are rebuilt on top of it.
                        var externalUrl = externalUrlSupplier.getURL(exchange.getRequest());
                        return PaymentInitiateContext.builder()
                            .order(order)
                            .orderItems(orderItems)
                            .method(paymentMethod)
                            .session(paymentSession)
                            .externalUrl(externalUrl)
                            .notifyUrl(buildNotifyUrl(paymentSession, externalUrl))
                            .returnUrl(buildReturnUrl(request.returnUrl(), externalUrl))
                            .preferredResponseType(request.preferredResponseType())
                            .description(buildPaymentDescription(orderItems))
                            .amount(order.getTotalAmount())
                            .build();
                    });
            })
            .flatMap(context -> initiatePayment(context, exchange));
    }

    /**
     * Re-initiates with an existing session, using that session's payment method instead of one
     * from the request.
     */
    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(Order order,
        PaymentSession session,
        PaymentInitiateRequest request,
        ServerWebExchange exchange) {
        // Assert throws IllegalArgumentException straight away, before any Mono is returned, when
        // the session belongs to another order.
        Assert.isTrue(Objects.equals(order.getId(), session.getOrderId()),
            "Order ID must match Payment Session's order ID");
        if (!OrderStatus.OPEN.equals(order.getStatus())) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.orderNotOpen",
                new Object[]{order.getOrderCode()},
                "Order " + order.getOrderCode() + " is not open"
            ));
        }

        if (!OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())) {
            return Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.orderNotPendingPayment",
                new Object[]{order.getOrderCode()},
                "Order " + order.getOrderCode() + " is not in pending payment status"
            ));
        }
        Mono<List<OrderItem>> getOrderItems = orderItemRepository.findAllByOrderId(order.getId())
            .collectList();
        Mono<PaymentMethod> getPaymentMethod =
            paymentMethodRepository.findById(session.getPaymentMethodId());

        // The combinator form builds the context only when both the item list and the payment
        // method are present. A missing method completes the call empty.
        return Mono.zip(
                getOrderItems,
                getPaymentMethod,
                (orderItems, paymentMethod) -> {
                    var externalUrl = externalUrlSupplier.getURL(exchange.getRequest());
                    return PaymentInitiateContext.builder()
                        .order(order)
                        .orderItems(orderItems)
                        .method(paymentMethod)
                        .session(session)
                        .externalUrl(externalUrl)
                        .notifyUrl(buildNotifyUrl(session, externalUrl))
                        .returnUrl(buildReturnUrl(request.returnUrl(), externalUrl))
                        .preferredResponseType(request.preferredResponseType())
                        .description(buildPaymentDescription(orderItems))
                        .amount(order.getTotalAmount())
                        .build();
                }
            )
            .flatMap(context -> initiatePayment(context, exchange));
    }

    /**
     * Shared tail of both public initiation paths: choose the provider, let it start the payment,
     * then persist the session.
     */
    private Mono<PaymentInitiateResponse> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // Find the payment provider
        var paymentProvider = getProvider(context.method().getProvider());
        // This error is built eagerly, unlike the lazy suppliers used elsewhere. It still reaches
        // the caller only as an error signal.
        if (paymentProvider == null) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.payment.providerNotFound",
                new Object[]{context.method().getProvider()},
                "Payment provider not found: " + context.method().getProvider()
            ));
        }
        return paymentProvider.initiatePayment(context, exchange).flatMap(payload -> {
            var initiatedSession = context.session();
            var method = context.method();
            // The payload is stored as its toString form. The response still carries the payload
            // object itself.
            initiatedSession.setGatewayPayload(payload.toString());
            // The session is saved only after the provider returns a payload, and the response
            // takes its session code from the saved entity.
            return paymentSessionRepository.save(initiatedSession)
                .map(savedSession -> PaymentInitiateResponse.builder()
                    .payload(payload)
                    .sessionCode(savedSession.getSessionCode())
                    .paymentProvider(method.getProvider())
                    .paymentScene(method.getScene())
                    .build());
        });
    }

    @Override
    public Mono<PaymentInitiateResponse> reinitiatePayment(String sessionCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // zipWhen drops the session when no order has that id for this customer, so another
        // customer's session code raises the same session-not-found error as a code that does not
        // exist.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(session ->
                orderRepository.findByIdAndCustomerId(session.getOrderId(), customerId)
            )
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.sessionNotFound",
                new Object[]{sessionCode, customerId},
                "Payment session %s not found for customer %d".formatted(sessionCode, customerId)
            )))
            .flatMap(tuple2 -> {
                var paymentSession = tuple2.getT1();
                var order = tuple2.getT2();
                return initiatePayment(order, paymentSession, request, exchange);
            });
    }

    @Override
    public Mono<ServerResponse> handlePaymentCallback(String sessionCode,
        ServerWebExchange exchange) {
        // Callbacks carry no customer id, so the order is loaded by id alone. A missing session,
        // method or order completes the response empty.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(paymentSession ->
                paymentMethodRepository.findById(paymentSession.getPaymentMethodId())
                    .zipWith(orderRepository.findById(paymentSession.getOrderId()))
            )
            .flatMap(tuple2 -> {
                var paymentSession = tuple2.getT1();
                var paymentMethod = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();
                // Provider lookup happens per callback, so it sees whichever provider beans the
                // context holds at that moment.
                var paymentProvider = getProvider(paymentMethod.getProvider());
                if (paymentProvider == null) {
                    log.warn("Payment provider {} not found while processing payment callback for "
                            + "payment session {}",
                        paymentMethod.getProvider(), paymentSession.getSessionCode());
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.payment.providerNotFound",
                        new Object[]{paymentMethod.getProvider()},
                        "Payment provider not found: " + paymentMethod.getProvider()
                    ));
                }

                var context = PaymentCallbackContext.builder()
                    .session(paymentSession)
                    .method(paymentMethod)
                    .order(order)
                    .build();
                // The provider's ServerResponse is returned unchanged after the session status has
                // been handled, so persistence finishes before the gateway gets its reply.
                return paymentProvider.handleCallback(context, exchange)
                    .flatMap(serverResponse -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }
                        if (PaymentSessionStatus.SUCCESS.equals(updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession)
                                .thenReturn(serverResponse);
                        }
                        if (PaymentSessionStatus.AUTHORIZED.equals(updatedSession.getStatus())) {
                            return handleAuthorizedPayment(updatedSession)
                                .thenReturn(serverResponse);
                        }
                        // Every status other than SUCCESS and AUTHORIZED lands here, PENDING
                        // included. Those sessions are saved without touching the order.
                        return handleFailedPayment(updatedSession).thenReturn(serverResponse);
                    });
            });
    }

    /**
     * Passes AUTHORIZING and PENDING to a conditional update. The affected-row count decides
     * whether the session is saved.
     */
    private Mono<Void> handleAuthorizedPayment(PaymentSession paymentSession) {
        // The transaction covers the order update and the session save, so a failed save rolls
        // back the order change.
        var tx = TransactionalOperator.create(txManager);
        log.info("Try to mark order {} as authorizing for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        return orderRepository.updatePaymentStatus(
                paymentSession.getOrderId(),
                OrderPaymentStatus.AUTHORIZING,
                OrderPaymentStatus.PENDING
            )
            .doOnNext(affectedRows -> {
                // Zero rows means the order row did not match. The warning is logged, the filter
                // then drops the value, and the session's new status is not saved.
                if (affectedRows == 0) {
                    log.warn("Failed to mark order {} as authorizing for session {}, "
                            + "it may have been changed", paymentSession.getOrderId(),
                        paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .then();
    }

    /**
     * Saves whatever status the provider left on the session. The order is not changed.
     */
    private Mono<Void> handleFailedPayment(PaymentSession paymentSession) {
        return paymentSessionRepository.save(paymentSession).then();
    }

    /**
     * Marks the order paid at the clock's current instant, saves the session in the same
     * transaction, then publishes OrderPaidEvent.
     */
    private Mono<Void> handleSuccessfulPayment(PaymentSession paymentSession) {
        var tx = TransactionalOperator.create(txManager);
        log.info("Try to mark order {} as paid for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        return orderRepository.tryToMarkOrderAsPaid(paymentSession.getOrderId(),
                clock.instant()
            )
            .doOnNext(affectedRows -> {
                if (affectedRows == 0) {
                    log.warn("Failed to mark order {} as paid for session {}, "
                        + "it may have been changed", paymentSession.getOrderId(),
                        paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .flatMap(saved -> Mono.fromRunnable(() ->
                eventPublisher.publishEvent(
                    new OrderPaidEvent(this, paymentSession.getOrderId()))))
            .then();
    }

    @Override
    public Mono<Void> syncPaymentStatus(String sessionCode, Long customerId) {
        // needsSync lets only PENDING, FAILED and EXPIRED sessions through. SUCCESS or AUTHORIZED
        // sessions, unknown codes, and sessions whose order is not this customer's all end in the
        // same not-eligible error.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .filter(PaymentServiceImpl::needsSync)
            .zipWhen(session -> {
                var fetchMethod = paymentMethodRepository.findById(session.getPaymentMethodId());
                var fetchOrder = orderRepository.findByIdAndCustomerId(
                    session.getOrderId(), customerId);
                return Mono.zip(fetchMethod, fetchOrder);
            })
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.sessionNotEligibleForSync",
                new Object[]{sessionCode},
                "Payment session %s not found or not eligible for syncing".formatted(sessionCode)
            )))
            .flatMap(tuple2 -> {
                var session = tuple2.getT1();
                var method = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();
                // Unlike the callback path, this error names both the provider and the session
                // code.
                var provider = getProvider(method.getProvider());
                if (provider == null) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.payment.providerNotFoundWhileSync",
                        new Object[]{method.getProvider(), session.getSessionCode()},
                        "Payment provider %s not found while syncing payment session %s".formatted(
                            method.getProvider(), session.getSessionCode()
                        )
                    ));
                }
                var context = PaymentQueryContext.builder()
                    .method(method)
                    .session(session)
                    .order(order)
                    .build();
                // Mono.defer postpones reading the session status until reconcilePayment
                // completes. Reading it at assembly time would see the status from before the
                // reconcile.
                return provider.reconcilePayment(context)
                    .then(Mono.defer(() -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }
                        if (PaymentSessionStatus.SUCCESS.equals(updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession);
                        }
                        if (PaymentSessionStatus.AUTHORIZED.equals(updatedSession.getStatus())) {
                            return handleAuthorizedPayment(updatedSession);
                        }
                        return handleFailedPayment(updatedSession);
                    }));
            }).then();
    }

    /**
     * Rebuilds a map from all PaymentMethodProvider beans, keyed by the enum name each bean
     * reports, and returns null when no bean matches. Collectors.toMap throws
     * IllegalStateException if two beans report the same provider.
     */
    private @Nullable PaymentMethodProvider getProvider(PaymentProvider provider) {
        var providers = applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values().stream()
            .collect(Collectors.toMap(p -> p.getProvider().name(), Function.identity()));
        return providers.get(provider.name());
    }

    private String buildNotifyUrl(PaymentSession paymentSession, URL externalUrl) {
        return UriComponentsBuilder
            .fromUriString(externalUrl.toString())
            .path("/apis/api.ecommerce.halo.run/v1alpha1")
            .pathSegment(
                "payment-sessions",
                paymentSession.getSessionCode(),
                "callback"
            )
            .toUriString();
    }

    private @Nullable String buildReturnUrl(@Nullable String returnUrl, URL externalUrl) {
        if (returnUrl == null) {
            return null;
        }
        var returnUri = URI.create(returnUrl);
        return UriComponentsBuilder
            .fromUriString(externalUrl.toString())
            .path(returnUri.getPath())
            .query(returnUri.getQuery())
            .fragment(returnUri.getFragment())
            .toUriString();
    }


    /**
     * FAILED and EXPIRED are included, so a session that was recorded as failed can still be
     * reconciled and promoted if the provider reports otherwise.
     */
    private static boolean needsSync(PaymentSession session) {
        return PaymentSessionStatus.PENDING.equals(session.getStatus())
            || PaymentSessionStatus.FAILED.equals(session.getStatus())
            || PaymentSessionStatus.EXPIRED.equals(session.getStatus());
    }

    /**
     * Builds the description the provider receives for the payment.
     */
    private String buildPaymentDescription(List<OrderItem> orderItems) {
        // Assert.notEmpty throws IllegalArgumentException for an order without items. Inside the
        // reactive map this becomes an error signal.
        Assert.notEmpty(orderItems, "Order items must not be empty");

        String firstTitle = orderItems.getFirst().getItemTitle();
        if (orderItems.size() == 1) {
            return firstTitle;
        }

        // The sum includes the first item's quantity. Items A with quantity 2 and B with quantity
        // 3 give "A 等5件商品", while a single item gives just its title whatever its quantity.
        int totalQuantity = orderItems.stream()
            .mapToInt(OrderItem::getQuantity)
            .sum();

        return firstTitle + " 等" + totalQuantity + "件商品";
    }

}
