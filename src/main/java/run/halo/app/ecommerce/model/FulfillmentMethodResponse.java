/*
 * Admin view of a fulfillment method, built from the entity.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.FulfillmentMethod;
import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.FulfillmentType;

public record FulfillmentMethodResponse(
    Long id,
    String name,
    FulfillmentType type,
    String instructions,
    FulfillmentMethodConfig config,
    Boolean active,
    Boolean automated
) {

    public static FulfillmentMethodResponse toResponse(FulfillmentMethod method) {
        // The entity's isActive and isAutomated getters feed the active and automated components,
        // and null values pass through unchanged.
        return new FulfillmentMethodResponse(method.getId(), method.getName(), method.getType(),
            method.getInstructions(), method.getConfig(), method.getIsActive(),
            method.getIsAutomated());
    }
}
