/*
 * Manages stored payment methods, their links to sales channels, and the provider beans that back
 * them. Every operation looks up providers by collecting each PaymentMethodProvider bean from the
 * application context, keyed by its provider type. Create and update check settings with that
 * provider before saving, then publish a PaymentConfigChangedEvent with the saved entity. Delete
 * and channel configuration run their steps in one reactive transaction. The public listings also
 * drop methods whose provider is missing or does not support the current request's platform.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.r2dbc.connection.R2dbcTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.payment.PaymentConfigChangedEvent;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * PaymentMethodServiceImpl implements {@link PaymentMethodService} using payment method providers.
 *
 * <p>This implementation uses the Provider pattern to support multiple payment providers.
 * Each provider is responsible for its own settings validation and platform support check.
 */
@Service
@RequiredArgsConstructor
class PaymentMethodServiceImpl implements PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;
    private final SalesChannelRepository salesChannelRepository;
    private final SalesChannelPaymentMethodRepository salesChannelPaymentMethodRepository;
    private final OrderRepository orderRepository;
    /**
     * Used for two things: finding PaymentMethodProvider beans and publishing configuration-change
     * events.
     */
    private final ApplicationContext applicationContext;
    /**
     * Used to build a TransactionalOperator for each call to delete and configureForSalesChannel,
     * so their multi-step writes commit or roll back together.
     */
    private final R2dbcTransactionManager txManager;

    @Override
    public Mono<PaymentMethodResponse> create(PaymentMethodRequest request) {
        // An unknown provider type fails here with NotFoundException, before any entity is built
        // or validated.
        return getPaymentMethodProvider(request.getProvider())
            .flatMap(provider -> {
                var paymentMethod = PaymentMethod.builder()
                    .provider(request.getProvider())
                    .scene(request.getScene())
                    .name(request.getName().trim())
                    .icon(request.getIcon())
                    .config(PaymentMethodConfig.builder()
                        .settings(request.getConfig())
                        .build())
                    .isEnabled(Boolean.TRUE.equals(request.getEnabled()))
                    .build();

                // The map is built again from the context, but it holds the same bean that
                // getPaymentMethodProvider just resolved, so the get cannot return null.
                var providerMap = getProviderMap();
                var validationErrors = providerMap.get(request.getProvider())
                    .validateSettings(paymentMethod.getConfig());
                // Invalid settings end the call with a validation error, and nothing is saved or
                // published.
                if (validationErrors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(validationErrors));
                }

                // The event is published only after the save succeeds, and it carries the saved
                // entity, including its generated id.
                return paymentMethodRepository.save(paymentMethod)
                    .doOnNext(created -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, created)))
                    .map(saved -> toResponse(saved, provider));
            });
    }

    @Override
    public Mono<PaymentMethodResponse> update(Long id, PaymentMethodRequest request) {

        // getPaymentMethodProvider already raises its own error for an unknown provider, so the
        // switchIfEmpty below fires only when no payment method has this id.
        return getPaymentMethodProvider(request.getProvider())
            .zipWith(paymentMethodRepository.findById(id))
            .switchIfEmpty(
                Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.paymentMethod.notFound",
                    new Object[] {id},
                    "The payment method does not exist: %s".formatted(id)
                ))
            )
            .flatMap(tuple2 -> {
                var paymentMethod = tuple2.getT2();
                // The stored provider must match the requested one. The settings are validated
                // against the provider from the request, so switching providers would check them
                // with the wrong rules.
                if (!request.getProvider().equals(paymentMethod.getProvider())) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.paymentMethod.providerMismatch",
                        new Object[] {id},
                        "The provider of the payment method cannot be changed: %s".formatted(id)
                    ));
                }

                // Every editable field is overwritten from the request, including config and the
                // enabled flag. A null enabled value therefore disables the method.
                paymentMethod.setName(request.getName().trim());
                paymentMethod.setIcon(request.getIcon());
                paymentMethod.setConfig(PaymentMethodConfig.builder()
                    .settings(request.getConfig())
                    .build());
                paymentMethod.setIsEnabled(Boolean.TRUE.equals(request.getEnabled()));

                // This provider was resolved from the request, and the check above makes it the
                // same as the stored one.
                var provider = tuple2.getT1();
                var validationErrors = provider.validateSettings(paymentMethod.getConfig());
                if (validationErrors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(validationErrors));
                }
                return paymentMethodRepository.save(paymentMethod)
                    .doOnNext(updated -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, updated)))
                    .map(saved -> toResponse(saved, provider));
            });
    }

    @Override
    public Mono<Void> delete(Long id) {
        // An id that does not exist completes empty without an error, so deleting twice is
        // harmless.
        return paymentMethodRepository.existsById(id)
            .filter(Boolean::booleanValue)
            .flatMap(ignored -> {
                // Link rows are removed before the method itself, inside one transaction. If the
                // method delete then fails, the removed links are restored.
                var tx = TransactionalOperator.create(txManager);
                // An integrity violation from either delete, for example a row that still
                // references this method, surfaces as DeleteConstraintException and not as a raw
                // data-access error.
                return salesChannelPaymentMethodRepository.deleteAllByPaymentMethodId(id)
                    .then(paymentMethodRepository.deleteById(id))
                    .onErrorMap(DataIntegrityViolationException.class,
                        e -> new DeleteConstraintException())
                    .as(tx::transactional);
            });
    }

    @Override
    public Mono<PaymentMethodResponse> getById(Long id) {
        return paymentMethodRepository.findById(id)
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.paymentMethod.notFound",
                    new Object[] {id},
                    "The payment method does not exist: %s".formatted(id)
                )
            ))
            .flatMap(paymentMethod -> {
                // A stored row with no provider fails with its own message, because a null
                // provider could not be resolved to a provider bean.
                if (paymentMethod.getProvider() == null) {
                    return Mono.error(
                        () -> new BadRequestException(
                            "problemDetail.ecommerce.paymentMethod.unknownProvider",
                            new Object[]{id},
                            "The payment method has an unknown provider type: %s".formatted(id)
                        )
                    );
                }
                // A provider value with no registered bean fails here with NotFoundException.
                return getPaymentMethodProvider(paymentMethod.getProvider())
                    .map(provider -> toResponse(paymentMethod, provider));
            });
    }

    @Override
    public Flux<PaymentMethodResponse> listAll() {
        // Rows with a null or unregistered provider are dropped silently instead of failing the
        // whole list. Because of that filter, the lookup inside flatMap cannot error.
        var providerMap = getProviderMap();
        return paymentMethodRepository.findAll()
            .filter(pm -> pm.getProvider() != null)
            .filter(pm -> providerMap.containsKey(pm.getProvider()))
            .flatMap(paymentMethod -> getPaymentMethodProvider(paymentMethod.getProvider())
                .map(provider -> toResponse(paymentMethod, provider)));
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
                                                           ServerWebExchange exchange) {

        // The order must both belong to this customer and still await payment. Each failure gets
        // its own error message, checked in that order.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.paymentMethod.orderNotBelongToCustomer",
                    null,
                    "The order does not exist or does not belong to the current customer."
                )
            ))
            .filter(order -> Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus()))
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.paymentMethod.orderNotPendingPayment",
                    null,
                    "The order is not in a pending payment status and cannot be paid again."
                )
            ))
            .map(Order::getSalesChannelId)
            .flatMapMany(salesChannelId -> listBySalesChannelPublic(salesChannelId, exchange));
    }

    /**
     * Links whose payment method no longer exists drop out, because findById completes empty for
     * them. flatMap can emit results in a different order than the link rows.
     */
    @Override
    public Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId) {
        // Unlike the public variant, this does not check the provider map or platform support. Any
        // enabled method with a non-null provider is included.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .flatMap(scpm -> paymentMethodRepository.findById(scpm.getPaymentMethodId()))
            .filter(method -> method.getProvider() != null)
            .filter(method -> Boolean.TRUE.equals(method.getIsEnabled()))
            .map(PaymentMethodResponse::from);
    }

    /**
     * Filters the enabled linked methods down to those whose provider is registered and supports
     * the platform of the given exchange.
     */
    @Override
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(
        Long salesChannelId, ServerWebExchange exchange
    ) {
        var providerMap = getProviderMap();

        // The method ids are gathered into one list so they can be fetched with a single IN query.
        // A channel with no links ends in an empty Flux and no second query.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .map(SalesChannelPaymentMethod::getPaymentMethodId)
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .flatMapMany(paymentMethodRepository::findAllByIdInAndIsEnabledTrue)
            .filter(paymentMethod -> paymentMethod.getProvider() != null)
            .filter(paymentMethod -> {
                // A provider with no registered bean counts as unsupported, which keeps the lookup
                // in the map step below from returning null.
                var provider = providerMap.get(paymentMethod.getProvider());
                return provider != null && provider.platformSupported(exchange);
            })
            .map(paymentMethod -> {
                var provider = providerMap.get(paymentMethod.getProvider());
                return PaymentMethodPublicResponse.from(paymentMethod, provider);
            });
    }

    @Override
    public Flux<PaymentProviderResponse> listProviders() {
        // Lists one response per registered provider bean, in the map's iteration order, which is
        // not defined.
        return Flux.fromIterable(getProviderMap().values())
            .map(PaymentProviderResponse::from);
    }

    @Override
    public Mono<PaymentProviderResponse> getProvider(PaymentProvider provider) {
        // Unlike getPaymentMethodProvider, this reports a missing provider with a message naming
        // it as nonexistent.
        var providerImpl = getProviderMap().get(provider);
        if (providerImpl == null) {
            return Mono.error(
                () -> new NotFoundException(
                    "problemDetail.ecommerce.paymentMethod.providerNotFound",
                    new Object[] {provider},
                    "The payment provider does not exist: %s".formatted(provider)
                )
            );
        }
        return Mono.just(PaymentProviderResponse.from(providerImpl));
    }

    @Override
    public Mono<Void> configureForSalesChannel(Long salesChannelId,
                                               List<Long> paymentMethodIds) {
        // Replaces the whole set of links for the channel. An empty id list simply removes every
        // existing link.
        return salesChannelRepository.existsById(salesChannelId)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.paymentMethod.salesChannelNotFound",
                        new Object[] {salesChannelId},
                        "The sales channel does not exist: %s".formatted(salesChannelId)
                    ));
                }
                // Old links are deleted first and new ones inserted afterwards, all inside the
                // transaction applied below. Any unknown payment method id rolls back the delete
                // too, leaving the previous links unchanged.
                return salesChannelPaymentMethodRepository.deleteAllBySalesChannelId(salesChannelId)
                    .thenMany(Flux.fromIterable(paymentMethodIds)
                        .flatMap(pmId -> paymentMethodRepository.existsById(pmId)
                            .flatMap(pmExists -> {
                                // Each id is checked on its own, and the first missing one fails
                                // the whole configuration.
                                if (!pmExists) {
                                    return Mono.error(() -> new NotFoundException(
                                        "problemDetail.ecommerce.paymentMethod.notFound",
                                        new Object[] {pmId},
                                        "The payment method does not exist: %s".formatted(pmId)
                                    ));
                                }
                                var scpm = SalesChannelPaymentMethod.builder()
                                    .salesChannelId(salesChannelId)
                                    .paymentMethodId(pmId)
                                    .build();
                                return salesChannelPaymentMethodRepository.save(scpm);
                            })))
                    .then()
                    .as(TransactionalOperator.create(txManager)::transactional);
            });
    }

    /**
     * Built fresh on each call, so it reflects whatever provider beans the context holds at that
     * moment. Collectors.toMap throws IllegalStateException if two beans report the same provider
     * type.
     */
    private Map<PaymentProvider, PaymentMethodProvider> getProviderMap() {
        return applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values()
            .stream()
            .collect(Collectors.toMap(PaymentMethodProvider::getProvider, Function.identity()));
    }

    /**
     * Returns the provider bean for the type, or fails with NotFoundException when no bean handles
     * it.
     */
    private Mono<PaymentMethodProvider> getPaymentMethodProvider(PaymentProvider provider) {
        return Mono.justOrEmpty(getProviderMap().get(provider))
            .switchIfEmpty(
                Mono.error(
                    () -> new NotFoundException(
                        "problemDetail.ecommerce.paymentMethod.providerNotFound",
                        new Object[] {provider},
                        "Unsupported payment provider: " + provider
                    )
                )
            );
    }

    /**
     * Pairs the entity with its provider so the response can include provider details;
     * listBySalesChannel uses the single-argument form instead.
     */
    private static PaymentMethodResponse toResponse(PaymentMethod method,
                                                    PaymentMethodProvider paymentMethodProvider) {
        return PaymentMethodResponse.from(method, paymentMethodProvider);
    }
}
