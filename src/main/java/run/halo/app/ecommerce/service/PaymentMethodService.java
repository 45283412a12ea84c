package run.halo.app.ecommerce.service;

import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;

/**
 * Service for payment methods and the providers behind them.
 */
public interface PaymentMethodService {

    /**
     * Create a payment method after its provider validated the settings.
     *
     * @param request the payment method to create
     * @return the created payment method
     */
    Mono<PaymentMethodResponse> create(PaymentMethodRequest request);

    /**
     * Update a payment method.
     *
     * @param id the payment method id
     * @param request the new values of the payment method
     * @return the updated payment method
     */
    Mono<PaymentMethodResponse> update(Long id, PaymentMethodRequest request);

    /**
     * Delete a payment method that no payment session uses, with its sales channel links.
     *
     * @param id the payment method id
     * @return empty Mono
     */
    Mono<Void> delete(Long id);

    /**
     * Get a payment method.
     *
     * @param id the payment method id
     * @return the payment method
     */
    Mono<PaymentMethodResponse> getById(Long id);

    /**
     * List every payment method whose provider the shop has.
     *
     * @return the payment methods
     */
    Flux<PaymentMethodResponse> listAll();

    /**
     * List the payment methods a customer can pay one of his pending orders with.
     *
     * @param customerId the customer id
     * @param orderCode the order code
     * @param exchange the customer's request
     * @return the payment methods as the customer sees them
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange);

    /**
     * List the enabled payment methods of a sales channel.
     *
     * @param salesChannelId the sales channel id
     * @return the payment methods
     */
    Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId);

    /**
     * List the enabled payment methods of a sales channel that the customer's platform supports.
     *
     * @param salesChannelId the sales channel id
     * @param exchange the customer's request
     * @return the payment methods as the customer sees them
     */
    Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange);

    /**
     * List the payment providers.
     *
     * @return the providers
     */
    Flux<PaymentProviderResponse> listProviders();

    /**
     * Get a payment provider.
     *
     * @param provider the provider
     * @return the provider
     */
    Mono<PaymentProviderResponse> getProvider(PaymentProvider provider);

    /**
     * Set the payment methods of a sales channel, replacing its links.
     *
     * @param salesChannelId the sales channel id
     * @param paymentMethodIds the payment method ids
     * @return empty Mono
     */
    Mono<Void> configureForSalesChannel(Long salesChannelId, List<Long> paymentMethodIds);
}
