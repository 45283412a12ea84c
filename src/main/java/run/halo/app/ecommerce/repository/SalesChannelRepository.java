/*
 * Reactive access to sales channels, looked up by their code.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

@Repository
public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    /**
     * Returns a Mono, so it expects each code to be used by at most one channel.
     */
    Mono<SalesChannel> findByCode(SalesChannel.SalesChannelCode code);
}
