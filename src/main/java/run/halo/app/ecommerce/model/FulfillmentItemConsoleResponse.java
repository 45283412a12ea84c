/*
 * Admin console fulfillment item with a quantity and instructions, plus optional digital resource
 * and CDK lists for virtual goods; either list may be null.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Schema(description = "管理员履约项响应")
@Builder
public record FulfillmentItemConsoleResponse(
        @Schema(description = "数量") Integer quantity,
        @Schema(description = "说明") String instructions,
        @Schema(description = "数字资源列表（虚拟商品）") @Nullable List<CustomerDigitalResourceResponse> digitalResources,
        @Schema(description = "卡密列表（虚拟商品）") @Nullable List<CdkResponse> cdks
) {
}
