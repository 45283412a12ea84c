// Stands in for the Halo platform: brings an extension to the state its data asks for.
package run.halo.app.extension.controller;

import java.time.Duration;

public interface Reconciler<R> {

    /**
     * Reconciles the extension named by the request.
     *
     * @return null when done, or a result that asks to run again
     */
    Result reconcile(R request);

    Controller setupWith(ControllerBuilder builder);

    record Request(String name) {
    }

    record Result(boolean reEnqueue, Duration retryAfter) {
    }
}
