// Stands in for the Halo platform: published once the extension store is ready.
package run.halo.app.infra;

import org.springframework.context.ApplicationEvent;

public class ExtensionInitializedEvent extends ApplicationEvent {

    public ExtensionInitializedEvent(Object source) {
        super(source);
    }
}
