/*
 * Admin input for a digital resource of a product variant, given by URL or attachment, with an
 * optional auth token.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

import run.halo.app.ecommerce.entity.DigitalResource;

@Data
public class DigitalResourceRequest {

    private Long productVariantId;

    private String name;

    private String description;

    private DigitalResource.ResourceType resourceType;

    private String resourceUrl;

    private String attachmentId;

    private String authToken;
}
