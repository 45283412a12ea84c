package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * Response DTO for Uc Center fulfillment item.
 *
 * <p>This response is used by the user's Uc Center to show their fulfillment info.
 * It contains the order item and quantity.
 * For virtual products, it may also include digital resources and CDKs.
 */
@Schema(description = "用户中心履约项响应")
@Builder
public record FulfillmentItemResponse(
        @Schema(description = "数量") Integer quantity,
        OrderItemResponse orderItem,
        @Schema(description = "说明") String instructions,
        @Schema(description = "数字资源列表（虚拟商品）")
        @Nullable List<CustomerDigitalResourceUcResponse> digitalResources,
        @Schema(description = "卡密列表（虚拟商品）")
        @Nullable List<CdkUcResponse> cdks
) {
}
