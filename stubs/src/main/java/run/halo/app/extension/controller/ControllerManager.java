// Stands in for the Halo platform: starts a controller for each reconciler once the application has started,
// then tells the application that the extension store is ready.
package run.halo.app.extension.controller;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExtensionInitializedEvent;

@Component
@RequiredArgsConstructor
class ControllerManager implements DisposableBean {

    private final List<Reconciler<Reconciler.Request>> reconcilers;

    private final ReactiveExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    private final List<Controller> controllers = new ArrayList<>();

    @EventListener(ApplicationStartedEvent.class)
    void start() {
        reconcilers.forEach(reconciler ->
            controllers.add(reconciler.setupWith(new ControllerBuilder(reconciler, client))));
        eventPublisher.publishEvent(new ExtensionInitializedEvent(this));
    }

    @Override
    public void destroy() {
        controllers.forEach(Controller::dispose);
    }
}
