/*
 * Carrier label of a fulfillment as returned to clients: the carrier, the tracking number and the
 * URLs.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.FulfillmentLabel;

public record FulfillmentLabelResponse(
    Long id,
    String carrier,
    String trackingNumber,
    String trackingUrl,
    String labelUrl
) {

    public static FulfillmentLabelResponse from(FulfillmentLabel label) {
        return new FulfillmentLabelResponse(label.getId(), label.getCarrier(),
            label.getTrackingNumber(), label.getTrackingUrl(), label.getLabelUrl());
    }
}
