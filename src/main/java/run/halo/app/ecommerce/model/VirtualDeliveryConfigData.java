package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The settings of a virtual delivery, read back as the kind its type names.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CdkDeliveryConfig.class, name = "CDK"),
    @JsonSubTypes.Type(value = ResourceDeliveryConfig.class, name = "RESOURCE")
})
public sealed interface VirtualDeliveryConfigData permits CdkDeliveryConfig, ResourceDeliveryConfig {

    // Written as the type property, which also picks the subtype on reading, so it must return CDK
    // or RESOURCE.
    String getType();
}
