// Stands in for the Halo platform: describes which extensions a reconciler watches.
package run.halo.app.extension.controller;

import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionMatcher;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

@RequiredArgsConstructor
public class ControllerBuilder {

    private final Reconciler<Reconciler.Request> reconciler;

    private final ReactiveExtensionClient client;

    private Class<? extends Extension> type;

    private boolean syncAllOnStart;

    private Predicate<Extension> syncAllQuery = extension -> true;

    private ExtensionMatcher onAddMatcher = extension -> true;

    private ExtensionMatcher onUpdateMatcher = extension -> true;

    public ControllerBuilder extension(Extension extension) {
        this.type = extension.getClass();
        return this;
    }

    public ControllerBuilder syncAllOnStart(boolean syncAllOnStart) {
        this.syncAllOnStart = syncAllOnStart;
        return this;
    }

    public ControllerBuilder syncAllListOptions(ListOptions listOptions) {
        this.syncAllQuery = listOptions.fieldQuery();
        return this;
    }

    public ControllerBuilder onAddMatcher(ExtensionMatcher matcher) {
        this.onAddMatcher = matcher;
        return this;
    }

    public ControllerBuilder onUpdateMatcher(ExtensionMatcher matcher) {
        this.onUpdateMatcher = matcher;
        return this;
    }

    /**
     * The store here never deletes an extension, so no delete is ever matched.
     */
    public ControllerBuilder onDeleteMatcher(ExtensionMatcher matcher) {
        return this;
    }

    public Controller build() {
        var controller = new Controller(reconciler);
        client.watch((extension, added) -> {
            var matcher = added ? onAddMatcher : onUpdateMatcher;
            if (type.isInstance(extension) && matcher.match(extension)) {
                controller.enqueue(extension.getMetadata().getName());
            }
        });
        if (syncAllOnStart) {
            client.listNames(type, syncAllQuery).forEach(controller::enqueue);
        }
        return controller;
    }
}
