/*
 * Builds the Uc Center view of a purchased digital resource from its entity. It copies the common
 * fields, then adds only the location field that matches the resource type.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.DigitalResource;

/**
 * Response DTO for a customer's digital resource access in Uc Center.
 */
@Schema(description = "用户中心数字资源响应")
@Builder
public record CustomerDigitalResourceUcResponse(
        @Schema(description = "资源公开 ID") String publicId,

        @Schema(description = "资源名称") String resourceName,

        @Schema(description = "资源类型") DigitalResource.ResourceType resourceType,

        @Schema(description = "附件 ID（仅 ATTACHMENT 类型）") @Nullable String attachmentId,

        @Schema(description = "资源链接（仅 STATIC_URL 类型）") @Nullable String resourceUrl,

        @Schema(description = "购买时间") Instant createdAt
) {
    /**
     * Convert from entity to response DTO.
     */
    public static CustomerDigitalResourceUcResponse fromEntity(CustomerDigitalResource entity) {
        // The common fields are always set. attachmentId and resourceUrl stay null unless a branch
        // below fills one of them.
        var builder = CustomerDigitalResourceUcResponse.builder()
                .publicId(entity.getPublicId())
                .resourceName(entity.getResourceName())
                .resourceType(entity.getResourceType())
                .createdAt(entity.getCreatedAt());

        // The resource type decides which location is exposed. An ATTACHMENT entity yields
        // attachmentId with resourceUrl null, a STATIC_URL entity yields resourceUrl with
        // attachmentId null, and any other type leaves both null.
        if (entity.getResourceType() == DigitalResource.ResourceType.ATTACHMENT) {
            builder.attachmentId(entity.getAttachmentId());
        } else if (entity.getResourceType() == DigitalResource.ResourceType.STATIC_URL) {
            builder.resourceUrl(entity.getResourceUrl());
        }

        return builder.build();
    }
}
