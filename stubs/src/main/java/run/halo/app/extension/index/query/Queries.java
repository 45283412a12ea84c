// Stands in for the Halo platform: field queries over extensions.
package run.halo.app.extension.index.query;

import java.util.Objects;
import java.util.function.Predicate;

import run.halo.app.extension.Extension;

public enum Queries {
    ;

    /**
     * Matches the extensions whose field equals the value; only {@code metadata.name} is indexed.
     */
    public static Predicate<Extension> equal(String fieldPath, String value) {
        if (!"metadata.name".equals(fieldPath)) {
            throw new IllegalArgumentException("No index on field " + fieldPath);
        }
        return extension -> Objects.equals(extension.getMetadata().getName(), value);
    }
}
