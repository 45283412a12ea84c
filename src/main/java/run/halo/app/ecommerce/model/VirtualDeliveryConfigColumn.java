/*
 * JSON column type holding one VirtualDeliveryConfigData value, declared by the interface rather
 * than a concrete class such as ResourceDeliveryConfig.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.config.DefaultJsonColumn;

import tools.jackson.core.type.TypeReference;

public class VirtualDeliveryConfigColumn extends DefaultJsonColumn<VirtualDeliveryConfigData> {

    public VirtualDeliveryConfigColumn() {
        super(new TypeReference<>() {});
    }

    /**
     * Wraps the given config in a new column.
     */
    public static VirtualDeliveryConfigColumn create(VirtualDeliveryConfigData data) {
        var column = new VirtualDeliveryConfigColumn();
        column.setData(data);
        return column;
    }
}
