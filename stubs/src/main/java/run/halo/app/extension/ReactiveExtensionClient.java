// Stands in for the Halo platform: the extension store, kept in memory. It hands out copies, bumps
// metadata.version on each update, refuses a stale update and tells its watchers of each change.
package run.halo.app.extension;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.NotFoundException;

import tools.jackson.databind.json.JsonMapper;

/**
 * Unlike Halo's extension client, this one has no delete and no listing by ListOptions.
 */
@Component
public class ReactiveExtensionClient {

    private final Map<String, Extension> store = new ConcurrentHashMap<>();

    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromSupplier(() -> copy(type.cast(store.get(key(type, name)))));
    }

    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromSupplier(() -> save(extension, true));
    }

    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromSupplier(() -> save(extension, false));
    }

    private synchronized <E extends Extension> E save(E extension, boolean create) {
        var key = key(extension.getClass(), extension.getMetadata().getName());
        var stored = store.get(key);
        if (create && stored != null) {
            throw new DuplicateKeyException("Extension " + key + " already exists");
        }
        if (!create && stored == null) {
            throw new NotFoundException("Extension " + key + " not found");
        }
        if (!create && !Objects.equals(stored.getMetadata().getVersion(), extension.getMetadata().getVersion())) {
            throw new OptimisticLockingFailureException("Extension " + key + " has changed");
        }
        var saved = copy(extension);
        saved.getMetadata().setVersion(create ? 0L : stored.getMetadata().getVersion() + 1);
        store.put(key, saved);
        watchers.forEach(watcher -> watcher.onChange(saved, create));
        return copy(saved);
    }

    /**
     * Names of the stored extensions of the type that the predicate selects.
     */
    public List<String> listNames(Class<? extends Extension> type, Predicate<Extension> predicate) {
        return store.values().stream()
            .filter(type::isInstance)
            .filter(predicate)
            .map(extension -> extension.getMetadata().getName())
            .toList();
    }

    public void watch(Watcher watcher) {
        watchers.add(watcher);
    }

    private static String key(Class<?> type, String name) {
        return type.getName() + "/" + name;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E extension) {
        if (extension == null) {
            return null;
        }
        var mapper = JsonMapper.shared();
        return (E) mapper.readValue(mapper.writeValueAsBytes(extension), extension.getClass());
    }

    /**
     * Told of each extension added to or updated in the store.
     */
    @FunctionalInterface
    public interface Watcher {

        void onChange(Extension extension, boolean added);
    }
}
