/*
 * Console view of a CDK, copied from the entity by fromEntity, including its secret, its status,
 * the order and item it is linked to, and its sale and expiry times.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Data;

import run.halo.app.ecommerce.entity.Cdk;

/**
 * Console CDK response.
 */
@Data
public class CdkResponse {

    private Long id;

    private Long productVariantId;

    private String code;

    private String secret;

    private Cdk.CdkStatus status;

    private Long orderItemId;

    private Long orderId;

    private Instant soldAt;

    private Instant expireAt;

    private String remark;

    private Instant createdAt;

    /**
     * Copies each field one to one with no transformation, so a new entity field needs both a
     * field here and a setter call below.
     */
    public static CdkResponse fromEntity(Cdk entity) {
        var response = new CdkResponse();
        response.setId(entity.getId());
        response.setProductVariantId(entity.getProductVariantId());
        response.setCode(entity.getCode());
        response.setSecret(entity.getSecret());
        response.setStatus(entity.getStatus());
        response.setOrderItemId(entity.getOrderItemId());
        response.setOrderId(entity.getOrderId());
        response.setSoldAt(entity.getSoldAt());
        response.setExpireAt(entity.getExpireAt());
        response.setRemark(entity.getRemark());
        response.setCreatedAt(entity.getCreatedAt());
        return response;
    }
}
