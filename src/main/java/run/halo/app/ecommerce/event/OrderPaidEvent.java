package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Order paid event, published once an order is marked paid.
 */
@Getter
public class OrderPaidEvent extends ApplicationEvent {

    /**
     * Carries just the order ID; the source is the object that published the event.
     */
    private final Long orderId;

    public OrderPaidEvent(Object source, Long orderId) {
        super(source);
        this.orderId = orderId;
    }
}
