// Stands in for the Halo platform: the metadata of an extension.
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    private Long version;

    private Instant deletionTimestamp;

    private Map<String, String> annotations;
}
