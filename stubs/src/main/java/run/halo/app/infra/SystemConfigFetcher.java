// Stands in for the Halo platform: reads a group of the system settings from the settings halo.system.<group>.
package run.halo.app.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class SystemConfigFetcher {

    private final Environment environment;

    public <T> Mono<T> fetch(String group, Class<T> type) {
        return Mono.fromSupplier(() -> Binder.get(environment)
            .bind("halo.system." + group, type)
            .orElse(null));
    }
}
