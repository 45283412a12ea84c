package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShopSetting;

/**
 * Shop settings, plus a filter that puts the isShopDisabled check in front of route handlers, so
 * each handler need not check it.
 */
public interface ShopService {

    /**
     * Update shop config.
     *
     * @param shopSetting shop setting
     * @return updated shop setting
     */
    Mono<ShopSetting> updateShopConfig(ShopSetting shopSetting);

    /**
     * Get shop config.
     *
     * @return shop setting
     */
    Mono<ShopSetting> getShopConfig();

    /**
     * Check if shop is disabled.
     *
     * @return true if disabled, false otherwise
     */
    Mono<Boolean> isShopDisabled();

    /**
     * Create a handler filter function that checks if the shop is disabled.
     *
     * @return handler filter function
     */
    HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter();
}
