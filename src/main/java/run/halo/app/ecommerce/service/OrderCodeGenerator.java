package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

/**
 * Generates order codes.
 */
public interface OrderCodeGenerator {
    /**
     * Generate a new order code.
     *
     * @return order code string
     */
    Mono<String> generateCode();
}
