/*
 * Any storefront request resolves to the online store channel, whatever the exchange holds. The
 * channel is looked up by its fixed code on each call.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

/**
 * The storefront's channel is the online store, while it is enabled.
 */
@Service
@RequiredArgsConstructor
class OnlineStoreSalesChannelResolver implements SalesChannelResolver {

    private final SalesChannelRepository salesChannelRepository;

    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        // A null enabled flag counts as disabled, so the result is then empty.
        return salesChannelRepository.findByCode(SalesChannel.SalesChannelCode.ONLINE_STORE)
            .filter(channel -> Boolean.TRUE.equals(channel.getIsEnabled()));
    }
}
