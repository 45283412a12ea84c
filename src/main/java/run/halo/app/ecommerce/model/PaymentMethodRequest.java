/*
 * Admin input for a payment method: provider, scene, display name and icon, a provider-specific
 * settings map, and the enabled flag.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;

import lombok.Data;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;

@Data
public class PaymentMethodRequest {

    private PaymentProvider provider;

    private PaymentScene scene;

    private String name;

    private String icon;

    private Map<String, Object> config;

    private Boolean enabled;
}
