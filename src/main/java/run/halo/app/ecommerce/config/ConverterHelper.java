/*
 * Converts between objects and JSON text through one shared JsonMapper built once in the static
 * block. Serialising maps null to null. Both parsing overloads map null or blank input to null and
 * parse the text directly; on a Jackson failure they read the text as a JSON string literal and
 * parse its content again.
 */
package run.halo.app.ecommerce.config;

import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Converter helper for JSON conversion.
 */
public enum ConverterHelper {
    /**
     * With no constants the enum can never be instantiated, so it serves only as a holder for the
     * static helpers.
     */
    ;

    static final JsonMapper JSON_MAPPER;

    static {
        JSON_MAPPER = JsonMapper.builder().build();
    }

    @Nullable
    public static String convertToJson(@Nullable Object source) {
        if (source == null) {
            return null;
        }
        return JSON_MAPPER.writeValueAsString(source);
    }

    @Nullable
    public static <T> T convertFromJson(
        @Nullable String source, TypeReference<T> targetType
    ) {
        try {
            return Optional.ofNullable(source)
                .filter(Predicate.not(String::isBlank))
                .map(o -> JSON_MAPPER.readValue(source, targetType))
                .orElse(null);
        } catch (JacksonException e) {
            // the source may be a JSON string wrapping the actual JSON
            String json = JSON_MAPPER.readValue(source, String.class);
            // Example: a stored value that is the JSON string literal of {"a":1} fails the first
            // read, the String read yields {"a":1}, and that text is then parsed; a failure in
            // either read here propagates to the caller.
            return JSON_MAPPER.readValue(json, targetType);
        }
    }

    @Nullable
    public static <T> T convertFromJson(
        @Nullable String source, Class<T> targetType
    ) {
        try {
            return Optional.ofNullable(source)
                .filter(Predicate.not(String::isBlank))
                .map(o -> JSON_MAPPER.readValue(source, targetType))
                .orElse(null);
        } catch (JacksonException e) {
            // the source may be a JSON string wrapping the actual JSON
            String json = JSON_MAPPER.readValue(source, String.class);
            return JSON_MAPPER.readValue(json, targetType);
        }
    }
}
