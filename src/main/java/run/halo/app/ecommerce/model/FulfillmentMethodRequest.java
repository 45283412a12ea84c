/*
 * Admin input for a fulfillment method: name, type, instructions, configuration, and its active
 * and automated flags.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.FulfillmentType;

@Data
public class FulfillmentMethodRequest {

    private String name;

    private FulfillmentType type;

    private String instructions;

    private FulfillmentMethodConfig config;

    private Boolean active;

    private Boolean automated;
}
