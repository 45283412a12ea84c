package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of a fulfillment method, stored as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FulfillmentMethodConfig {

    /**
     * Keys and value types are free-form, so readers must check each value's type themselves.
     */
    private Map<String, Object> settings;
}
