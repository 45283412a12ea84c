/*
 * Ensures a ConfigMap named ecommerce exists once extensions are initialized. It fetches the map
 * and, only when nothing is found, creates one with an empty data map, then completes with no
 * value in either case.
 */
package run.halo.app.ecommerce.config;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExtensionInitializedEvent;

/**
 * Ecommerce config initializer. It initializes the ecommerce config map if it does not exist.
 */
@Slf4j
@Component
@AllArgsConstructor
class EcommerceConfigInitializer {

    private static final String ECOMMERCE_CONFIG = "ecommerce";
    
    private final ReactiveExtensionClient client;
    
    /**
     * Ordered at highest precedence plus 10, so it runs ahead of listeners for the same event that
     * have larger order values.
     */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE + 10)
    Mono<Void> onApplicationEvent(ExtensionInitializedEvent ignored) {
        return client.fetch(ConfigMap.class, ECOMMERCE_CONFIG)
            .switchIfEmpty(Mono.defer(() -> {
                log.info("Initializing ecommerce config...");
                var configMap = new ConfigMap();
                configMap.setMetadata(new Metadata());
                configMap.getMetadata().setName(ECOMMERCE_CONFIG);
                configMap.setData(new HashMap<>());
                return client.create(configMap)
                    .doOnSuccess(created ->
                        log.info("Ecommerce config initialized: {}", created.getMetadata().getName()));
            }))
            .then();
    }
}
