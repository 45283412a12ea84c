// Stands in for the Halo platform: the blocking client of the extension store, for controller threads.
package run.halo.app.extension;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ExtensionClient {

    private final ReactiveExtensionClient client;

    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return client.fetch(type, name).blockOptional();
    }

    public <E extends Extension> E update(E extension) {
        return client.update(extension).block();
    }
}
