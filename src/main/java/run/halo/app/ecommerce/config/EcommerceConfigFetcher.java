package run.halo.app.ecommerce.config;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;

/**
 * Ecommerce config fetcher.
 */
public interface EcommerceConfigFetcher {

    /**
     * Fetch a ecommerce config attribute.
     *
     * @param name attribute name
     * @param type attribute type
     * @param <T> attribute type
     * @return the attribute value
     */
    <T> Mono<T> fetch(String name, Class<T> type);

    /**
     * Update a ecommerce attribute.
     *
     * @param name the attribute name
     * @param type the attribute type
     * @param data the attribute data
     * @param <T> the attribute type
     * @return the updated attribute
     */
    <T> Mono<T> update(String name, Class<T> type, T data);

    /**
     * Get the found ecommerce config map.
     *
     * @return the config map
     */
    Mono<ConfigMap> getConfigMap();
}
