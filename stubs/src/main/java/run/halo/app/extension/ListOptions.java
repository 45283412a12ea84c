// Stands in for the Halo platform: the options of a listing of the extension store.
package run.halo.app.extension;

import java.util.function.Predicate;

import lombok.Builder;

@Builder
public record ListOptions(Predicate<Extension> fieldQuery) {
}
