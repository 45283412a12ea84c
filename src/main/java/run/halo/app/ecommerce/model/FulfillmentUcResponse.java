package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentType;

/**
 * Response DTO for a fulfillment of the user's order in Uc Center.
 */
@Schema(description = "用户中心履约响应")
@Builder
public record FulfillmentUcResponse(
        FulfillmentType type,
        Fulfillment.FulfillmentStatus status,
        List<FulfillmentItemResponse> items,
        List<FulfillmentLabelResponse> labels,
        @Nullable Instant completedAt
) {
}
