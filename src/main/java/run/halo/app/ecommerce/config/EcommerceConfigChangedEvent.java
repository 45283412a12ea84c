/*
 * Spring application event holding the ecommerce config data before and after a detected change.
 */
package run.halo.app.ecommerce.config;

import java.util.Map;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Ecommerce config changed event.
 */
@Getter
public class EcommerceConfigChangedEvent extends ApplicationEvent {

    /**
     * Can be null, because the reconciler passes its old snapshot unchanged when no default config
     * exists.
     */
    private final Map<String, String> oldData;

    private final Map<String, String> newData;

    public EcommerceConfigChangedEvent(Object source, Map<String, String> oldData,
        Map<String, String> newData) {
        super(source);
        this.oldData = oldData;
        this.newData = newData;
    }
}
