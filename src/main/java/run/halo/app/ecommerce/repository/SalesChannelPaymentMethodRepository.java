/*
 * Reactive access to the join rows that link sales channels to payment methods.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;

@Repository
public interface SalesChannelPaymentMethodRepository extends R2dbcRepository<SalesChannelPaymentMethod, Long> {

    /**
     * The payment method links of one channel.
     */
    Flux<SalesChannelPaymentMethod> findAllBySalesChannelId(Long salesChannelId);

    /**
     * Clears all of a channel's links, for example before storing a new set.
     */
    Mono<Void> deleteAllBySalesChannelId(Long salesChannelId);

    /**
     * Detaches one payment method from every channel.
     */
    Mono<Void> deleteAllByPaymentMethodId(Long paymentMethodId);
}
