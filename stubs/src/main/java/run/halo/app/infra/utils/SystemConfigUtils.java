// Stands in for the Halo platform: the checksum and snapshot of a settings map, kept in its annotations.
package run.halo.app.infra.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.springframework.util.DigestUtils;

import run.halo.app.extension.ConfigMap;

public enum SystemConfigUtils {
    ;

    private static final String CHECKSUM = "halo.run/data-checksum";

    private static final String SNAPSHOT = "halo.run/data-snapshot";

    /**
     * The data as it was at the last detected change, or null before the first one.
     */
    public static Map<String, String> getDataSnapshot(ConfigMap configMap) {
        var snapshot = annotations(configMap).get(SNAPSHOT);
        if (snapshot == null) {
            return null;
        }
        try {
            return JsonUtils.mapper().readValue(snapshot, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable data snapshot", e);
        }
    }

    /**
     * Stores the checksum of the data alone.
     *
     * @return true when it differs from the stored one
     */
    public static boolean populateChecksum(ConfigMap configMap) {
        var checksum = DigestUtils.md5DigestAsHex(toJson(configMap.getData()).getBytes());
        return !Objects.equals(annotations(configMap).put(CHECKSUM, checksum), checksum);
    }

    public static void updateDataSnapshot(ConfigMap configMap) {
        annotations(configMap).put(SNAPSHOT, toJson(configMap.getData()));
    }

    /**
     * Merges each group's JSON object of the values over the one of the defaults.
     */
    public static Map<String, String> mergeMap(Map<String, String> defaults, Map<String, String> values)
        throws JsonProcessingException {
        var mapper = JsonUtils.mapper();
        var merged = new HashMap<>(defaults);
        for (var entry : values.entrySet()) {
            var defaultValue = defaults.get(entry.getKey());
            merged.put(entry.getKey(), defaultValue == null ? entry.getValue()
                : mapper.readerForUpdating(mapper.readTree(defaultValue)).readValue(entry.getValue()).toString());
        }
        return merged;
    }

    private static Map<String, String> annotations(ConfigMap configMap) {
        if (configMap.getMetadata().getAnnotations() == null) {
            configMap.getMetadata().setAnnotations(new HashMap<>());
        }
        return configMap.getMetadata().getAnnotations();
    }

    private static String toJson(Map<String, String> data) {
        try {
            return JsonUtils.mapper().writeValueAsString(new TreeMap<>(Objects.requireNonNullElse(data, Map.of())));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
