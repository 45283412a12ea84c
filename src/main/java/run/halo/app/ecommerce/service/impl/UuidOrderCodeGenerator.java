/*
 * Produces order codes as a UUID string from AlternativeJdkIdGenerator with its hyphens removed,
 * so the 36-character form becomes 32 characters. Generation is subscribed on a bounded elastic
 * scheduler rather than on the caller's thread.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.UUID;

import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.service.OrderCodeGenerator;

class UuidOrderCodeGenerator implements OrderCodeGenerator {

    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    private Scheduler scheduler = Schedulers.boundedElastic();

    @Override
    public Mono<String> generateCode() {
        return Mono.fromCallable(idGenerator::generateId)
            .subscribeOn(this.scheduler)
            .map(UUID::toString)
            .map(id -> id.replace("-", ""));
    }
}
