/*
 * Reactive access to payment methods, including an id lookup that keeps only enabled methods.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

@Repository
public interface PaymentMethodRepository extends R2dbcRepository<PaymentMethod, Long> {

    /**
     * Disabled methods and unknown ids are dropped without any error.
     */
    Flux<PaymentMethod> findAllByIdInAndIsEnabledTrue(Collection<Long> ids);
}
