// Stands in for the Halo platform: runs a reconciler on its own worker thread, off the event loop.
package run.halo.app.extension.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Controller {

    private final Reconciler<Reconciler.Request> reconciler;

    /**
     * Every reconcile here runs in turn on this one thread, so two never overlap, whereas Halo's
     * controller can run several workers.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform().daemon().name("reconciler").factory());

    Controller(Reconciler<Reconciler.Request> reconciler) {
        this.reconciler = reconciler;
    }

    void enqueue(String name) {
        worker.execute(() -> reconcile(new Reconciler.Request(name)));
    }

    private void reconcile(Reconciler.Request request) {
        try {
            var result = reconciler.reconcile(request);
            if (result != null && result.reEnqueue()) {
                worker.schedule(() -> reconcile(request), result.retryAfter().toMillis(),
                    TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException e) {
            log.warn("Failed to reconcile {}, retrying in a second", request.name(), e);
            worker.schedule(() -> reconcile(request), 1, TimeUnit.SECONDS);
        }
    }

    public void dispose() {
        worker.shutdownNow();
    }
}
