/*
 * Describes a payment provider for the admin: its identity, display data, supported scenes, and
 * the form schema for its settings.
 */
package run.halo.app.ecommerce.model;

import java.util.List;
import java.util.Map;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment provider the shop has, with the form of its settings.
 */
public record PaymentProviderResponse(
    PaymentProvider provider,
    String displayName,
    String description,
    String iconUrl,
    List<PaymentScene> supportedScenes,
    List<Map<String, Object>> configFormSchema
) {

    public static PaymentProviderResponse from(PaymentMethodProvider provider) {
        // Reads each value straight from the provider bean; the schema is a list of maps passed
        // through unchanged, so its shape is whatever the provider defines.
        return new PaymentProviderResponse(provider.getProvider(), provider.getDisplayName(),
            provider.getDescription(), provider.getIconUrl(), provider.getSupportedScenes(),
            provider.getConfigFormSchema());
    }
}
