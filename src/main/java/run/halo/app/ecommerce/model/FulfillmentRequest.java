/*
 * Request to fulfill order items, optionally naming a provider and attaching shipping labels.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;

/**
 * Validation requires items, when present, to hold at least one entry. Provider and labels may be
 * null.
 */
public record FulfillmentRequest(
    @Nullable FulfillmentProvider provider, @Size(min = 1) List<FulfillmentItemRequest> items,
    @Nullable List<FulfillmentLabelRequest> labels
) {

    /**
     * Both fields must be non-null and above zero, so a quantity of 0 or -1 fails validation.
     */
    public record FulfillmentItemRequest(@NotNull @Positive Long orderItemId,
                                         @NotNull @Positive Integer quantity) {
    }

    public record FulfillmentLabelRequest(
        String carrier,
        String trackingNumber,
        String trackingUrl,
        String labelUrl
    ) {

    }
}
