package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

/**
 * Generates public IDs for customer digital resources.
 */
public interface PublicIdGenerator {
    /**
     * Generate a new public ID.
     *
     * @return public ID string
     */
    Mono<String> generate();
}
