/*
 * Reads and writes shop settings under the "shop" key of the ecommerce config, falling back to
 * defaults when nothing is stored. It reads the "shop" system setting to tell whether the shop is
 * disabled, and shopDisabledFilter uses that check to guard routes.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.ecommerce.model.ShopSystemSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ShopServiceImpl implements ShopService {

    private final SystemConfigFetcher systemConfigFetcher;

    private final EcommerceConfigFetcher ecommerceConfigFetcher;

    @Override
    public Mono<ShopSetting> updateShopConfig(ShopSetting shopConfig) {
        // Only contacts are copied from the argument onto the current settings, which are the
        // defaults if none are stored; every other stored field is kept.
        return getShopConfig()
            .flatMap(existing -> {
                existing.setContacts(shopConfig.getContacts());
                return ecommerceConfigFetcher.update("shop", ShopSetting.class, existing);
            });
    }

    @Override
    public Mono<ShopSetting> getShopConfig() {
        return ecommerceConfigFetcher.fetch("shop", ShopSetting.class)
            .switchIfEmpty(Mono.fromSupplier(ShopSetting::defaultSetting));
    }

    @Override
    public Mono<Boolean> isShopDisabled() {
        // A missing setting or a null disabled flag both count as enabled (false).
        return systemConfigFetcher.fetch("shop", ShopSystemSetting.class)
            .mapNotNull(ShopSystemSetting::disabled)
            .defaultIfEmpty(false);
    }

    @Override
    public HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter() {
        // A disabled shop fails with NotFoundException instead of reaching the handler.
        // next.handle is deferred so the handler is invoked only after the check passes.
        return (request, next) -> isShopDisabled()
            .defaultIfEmpty(false)
            .filter(disabled -> !disabled)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.shop.disabled", null, "Shop is disabled")
                )
            )
            .then(Mono.defer(() -> next.handle(request)));
    }
}
