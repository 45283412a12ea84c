package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;

/**
 * Administration of the sales channels.
 */
public interface SalesChannelService {

    /**
     * Create a sales channel; its code must be new.
     *
     * @param request the channel
     * @return the created channel
     */
    Mono<SalesChannelResponse> create(SalesChannelRequest request);

    /**
     * Update a sales channel.
     *
     * @param id the channel id
     * @param request the new values
     * @return the updated channel
     */
    Mono<SalesChannelResponse> update(Long id, SalesChannelRequest request);

    /**
     * Delete a sales channel together with its payment-method links.
     *
     * @param id the channel id
     * @return empty when done
     */
    Mono<Void> delete(Long id);

    /**
     * Get a sales channel by id.
     */
    Mono<SalesChannelResponse> getById(Long id);

    /**
     * Get the sales channel with the given code.
     */
    Mono<SalesChannelResponse> getByCode(SalesChannel.SalesChannelCode code);

    /**
     * List every sales channel, enabled or not.
     */
    Flux<SalesChannelResponse> listAll();

    /**
     * List only the enabled sales channels.
     */
    Flux<SalesChannelResponse> listEnabled();
}
