package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The value a variant takes for one spec, as the API carries it.
 *
 * @param name the spec name
 * @param value the value of the spec
 */
public record SpecValuePayload(String name, String value) {

    /**
     * Maps entity spec values to payloads one for one, in order; the list from toList cannot be
     * modified.
     */
    public static List<SpecValuePayload> from(List<ProductVariant.SpecValue> specValues) {
        return specValues.stream()
            .map(specValue -> new SpecValuePayload(specValue.getName(), specValue.getValue()))
            .toList();
    }

    /**
     * Maps the other way, keeping the same order and returning an unmodifiable list.
     */
    public static List<ProductVariant.SpecValue> to(List<SpecValuePayload> payloads) {
        return payloads.stream()
            .map(payload -> new ProductVariant.SpecValue(payload.name(), payload.value()))
            .toList();
    }
}
