package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

/**
 * Tells which sales channel a request comes through.
 */
public interface SalesChannelResolver {

    /**
     * Resolve the sales channel of a request.
     *
     * @param exchange the request
     * @return the enabled channel, empty when there is none
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);
}
