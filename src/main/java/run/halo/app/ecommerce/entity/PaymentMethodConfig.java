package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of a payment method, stored as JSON; each provider reads its own keys.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodConfig {

    /**
     * A config built without settings holds null here, so check the map before reading keys.
     */
    private Map<String, Object> settings;
}
