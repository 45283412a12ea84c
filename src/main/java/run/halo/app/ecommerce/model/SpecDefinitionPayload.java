package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Product;

/**
 * A spec of a product as the API carries it.
 *
 * @param name the spec name, such as a color
 * @param values the values the variants may take
 */
public record SpecDefinitionPayload(String name, List<String> values) {

    /**
     * Expects a non-null list; unlike to, a null input throws.
     */
    public static List<SpecDefinitionPayload> from(List<Product.SpecDefinition> definitions) {
        return definitions.stream()
            .map(definition -> new SpecDefinitionPayload(definition.getName(), definition.getValues()))
            .toList();
    }

    /**
     * Null stays null, so a request without specs yields none; otherwise the returned list is
     * unmodifiable.
     */
    public static List<Product.SpecDefinition> to(List<SpecDefinitionPayload> payloads) {
        return payloads == null ? null : payloads.stream()
            .map(payload -> new Product.SpecDefinition(payload.name(), payload.values()))
            .toList();
    }
}
