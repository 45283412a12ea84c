/*
 * Builds the client-facing view of a payment method by copying the entity's own fields. When a
 * provider is given, it also fills in the provider's display name and icon. The two-argument
 * factory calls the one-argument one first, then overwrites or adds the provider-dependent fields.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

@Data
@Builder
public class PaymentMethodPublicResponse {

    private Long id;

    private PaymentProvider provider;

    private String icon;

    private String providerDisplayName;

    private String providerIconUrl;

    private PaymentScene scene;

    private String name;

    private Boolean enabled;

    /**
     * Leaves the three provider-derived fields null. An enabled flag that is null or false on the
     * entity becomes false, so enabled is never null here.
     */
    public static PaymentMethodPublicResponse from(PaymentMethod method) {
        return PaymentMethodPublicResponse.builder()
            .id(method.getId())
            .provider(method.getProvider())
            .scene(method.getScene())
            .name(method.getName())
            .icon(method.getIcon())
            .enabled(Boolean.TRUE.equals(method.getIsEnabled()))
            .build();
    }

    public static PaymentMethodPublicResponse from(PaymentMethod method,
        PaymentMethodProvider provider) {
        PaymentMethodPublicResponse response = from(method);
        // A blank icon (null, empty or whitespace only) falls back to the provider's icon, e.g. a
        // stored icon of "  " yields provider.getIconUrl().
        String icon = StringUtils.isNotBlank(method.getIcon())
            ? method.getIcon()
            : provider.getIconUrl();
        response.setIcon(icon);
        response.setProviderDisplayName(provider.getDisplayName());
        // providerIconUrl keeps the provider's URL even when the method's own icon won above.
        response.setProviderIconUrl(provider.getIconUrl());
        return response;
    }
}
