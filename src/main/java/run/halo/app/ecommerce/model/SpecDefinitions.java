/*
 * JSON column type for a product's list of spec definitions; it can be built empty or from an
 * existing list through create.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;

import tools.jackson.core.type.TypeReference;

public class SpecDefinitions extends DefaultJsonColumn<List<Product.SpecDefinition>> {

    /**
     * The anonymous TypeReference subclass keeps the full List of SpecDefinition type, so elements
     * are read back as that type.
     */
    public SpecDefinitions() {
        super(new TypeReference<>() {
        });
    }

    public static SpecDefinitions create(List<Product.SpecDefinition> data) {
        var specDefinitions = new SpecDefinitions();
        specDefinitions.setData(data);
        return specDefinitions;
    }
}
