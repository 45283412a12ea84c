/*
 * JSON column type for a variant's list of spec values; create wraps a given list.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.ProductVariant;

import tools.jackson.core.type.TypeReference;

public class SpecValues extends DefaultJsonColumn<List<ProductVariant.SpecValue>> {

    /**
     * The anonymous subclass keeps the element type ProductVariant.SpecValue available for
     * deserialization.
     */
    public SpecValues() {
        super(new TypeReference<>() {
        });
    }

    public static SpecValues create(List<ProductVariant.SpecValue> specValues) {
        var values = new SpecValues();
        values.setData(specValues);
        return values;
    }

}
