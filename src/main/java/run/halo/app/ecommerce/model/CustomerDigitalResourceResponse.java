/*
 * Console record of a digital resource granted to a customer through an order item, built from the
 * grant entity.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.DigitalResource;

/**
 * Console view of a digital resource granted to a customer.
 */
public record CustomerDigitalResourceResponse(
    Long id,
    String publicId,
    Long customerId,
    Long orderItemId,
    Long digitalResourceId,
    String resourceName,
    DigitalResource.ResourceType resourceType,
    String attachmentId,
    String resourceUrl,
    Instant createdAt
) {

    public static CustomerDigitalResourceResponse fromEntity(CustomerDigitalResource entity) {
        // Arguments follow the record's component order; the name, type, attachment and URL are
        // read from the grant entity itself, not looked up through digitalResourceId.
        return new CustomerDigitalResourceResponse(entity.getId(), entity.getPublicId(),
            entity.getCustomerId(), entity.getOrderItemId(), entity.getDigitalResourceId(),
            entity.getResourceName(), entity.getResourceType(), entity.getAttachmentId(),
            entity.getResourceUrl(), entity.getCreatedAt());
    }
}
