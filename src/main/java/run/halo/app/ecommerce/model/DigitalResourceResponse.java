/*
 * Admin view of a digital resource, built from the entity field for field.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.DigitalResource;

public record DigitalResourceResponse(
    Long id,
    Long productVariantId,
    String name,
    String description,
    DigitalResource.ResourceType resourceType,
    String resourceUrl,
    String attachmentId,
    String authToken
) {

    public static DigitalResourceResponse fromEntity(DigitalResource entity) {
        // Arguments follow the record's component order; the auth token is copied through as
        // stored.
        return new DigitalResourceResponse(entity.getId(), entity.getProductVariantId(),
            entity.getName(), entity.getDescription(), entity.getResourceType(),
            entity.getResourceUrl(), entity.getAttachmentId(), entity.getAuthToken());
    }
}
