/*
 * Row of cdks holding a code and secret for one product variant, with an AVAILABLE or SOLD status
 * and order, order item and sale-time fields that link it to a purchase.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cdks")
public class Cdk {

    @Id
    private Long id;

    private Long productVariantId;

    private String code;

    private String secret;

    private CdkStatus status;

    private Long orderItemId;

    private Long orderId;

    private Instant soldAt;

    private Instant expireAt;

    private String remark;

    private Instant createdAt;

    public enum CdkStatus {
        AVAILABLE,
        SOLD
    }
}
