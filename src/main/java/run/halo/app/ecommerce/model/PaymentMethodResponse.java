/*
 * Builds the admin view of a payment method, optionally adding the provider's display name and
 * icon.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment method as the admin sees it, settings included.
 */
@Builder(toBuilder = true)
public record PaymentMethodResponse(
    Long id,
    PaymentProvider provider,
    PaymentScene scene,
    String name,
    String icon,
    Boolean enabled,
    Map<String, Object> config,
    String providerDisplayName,
    String providerIconUrl
) {

    /**
     * A null or false isEnabled both give enabled false. A missing config gives null settings;
     * otherwise its settings map is exposed. The provider name and icon stay null in this form.
     */
    public static PaymentMethodResponse from(PaymentMethod method) {
        return PaymentMethodResponse.builder()
            .id(method.getId())
            .provider(method.getProvider())
            .scene(method.getScene())
            .name(method.getName())
            .icon(method.getIcon())
            .enabled(Boolean.TRUE.equals(method.getIsEnabled()))
            .config(method.getConfig() == null ? null : method.getConfig().getSettings())
            .build();
    }

    /**
     * Builds the base response, then uses toBuilder to add the provider's display name and icon
     * URL, keeping every other component as from(method) set it.
     */
    public static PaymentMethodResponse from(PaymentMethod method, PaymentMethodProvider provider) {
        return from(method).toBuilder()
            .providerDisplayName(provider.getDisplayName())
            .providerIconUrl(provider.getIconUrl())
            .build();
    }
}
