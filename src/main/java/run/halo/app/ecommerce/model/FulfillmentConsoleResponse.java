/*
 * Admin console record of one order fulfillment, holding its type, status, retry bookkeeping,
 * items, shipping labels and processing timestamps. The failure, retry and timing fields are
 * nullable, while items, labels and updatedAt are not marked nullable.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentType;

@Schema(description = "管理员履约详情响应")
@Builder
public record FulfillmentConsoleResponse(
        Long id,
        Long orderId,
        FulfillmentType type,
        Fulfillment.FulfillmentStatus status,
        @Nullable String failureMessage,
        @Nullable Integer retryCount,
        @Nullable Instant nextRetryAt,
        List<FulfillmentItemConsoleResponse> items,
        List<FulfillmentLabelResponse> labels,
        @Nullable Instant processedAt,
        @Nullable Instant completedAt,
        Instant updatedAt
) {
}
