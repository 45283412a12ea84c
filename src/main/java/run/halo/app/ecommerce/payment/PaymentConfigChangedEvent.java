package run.halo.app.ecommerce.payment;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * Payment config changed event, published when a payment method is created or updated.
 */
@Getter
public class PaymentConfigChangedEvent extends ApplicationEvent {

    private final PaymentMethod paymentMethod;

    /**
     * source must not be null, since EventObject rejects a null source.
     */
    public PaymentConfigChangedEvent(Object source, PaymentMethod paymentMethod) {
        super(source);
        this.paymentMethod = paymentMethod;
    }
}
