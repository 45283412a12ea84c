/*
 * Keeps the ecommerce settings in one config map, read and written through the reactive extension
 * client. Each named group is stored as a JSON string under its own key. An update encodes the
 * value, writes the whole map back, then reads the key again, so the caller gets the stored form.
 */
package run.halo.app.ecommerce.config;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Reads and writes each group of the ecommerce config as JSON in the {@code ecommerce} config map.
 */
@Component
@RequiredArgsConstructor
class DefaultEcommerceConfigFetcher implements EcommerceConfigFetcher {

    private static final String ECOMMERCE_CONFIG = "ecommerce";

    private final ReactiveExtensionClient client;

    @Override
    public <T> Mono<T> fetch(String name, Class<T> type) {
        // The result is empty when the map is missing, has no data, or lacks the key, because
        // mapNotNull drops a null result instead of emitting it.
        return getConfigMap()
            .mapNotNull(configMap -> configMap.getData() == null ? null : configMap.getData().get(name))
            .mapNotNull(json -> ConverterHelper.convertFromJson(json, type));
    }

    @Override
    public <T> Mono<T> update(String name, Class<T> type, T data) {
        return getConfigMap()
            .flatMap(configMap -> {
                // A map with no data first gets an empty one, so the put below has a map to write
                // into; a missing config map skips this whole step and the result is empty.
                if (configMap.getData() == null) {
                    configMap.setData(new HashMap<>());
                }
                configMap.getData().put(name, ConverterHelper.convertToJson(data));
                return client.update(configMap);
            })
            .then(fetch(name, type));
    }

    @Override
    public Mono<ConfigMap> getConfigMap() {
        return client.fetch(ConfigMap.class, ECOMMERCE_CONFIG);
    }
}
