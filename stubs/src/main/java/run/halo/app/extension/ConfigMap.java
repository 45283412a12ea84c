// Stands in for the Halo platform: a named map of settings kept in the extension store.
package run.halo.app.extension;

import java.util.Map;

import lombok.Data;

@Data
public class ConfigMap implements Extension {

    private Metadata metadata;

    private Map<String, String> data;
}
