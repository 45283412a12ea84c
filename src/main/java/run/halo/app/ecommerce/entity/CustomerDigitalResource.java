/*
 * Persisted grant linking a customer to one digital resource received through an order item. The
 * resource's name, type, attachment and URL are copied in when the grant is delivered.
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
@Table("customer_digital_resources")
public class CustomerDigitalResource {

    @Id
    private Long id;

    /**
     * Filled from PublicIdGenerator when the grant is created.
     */
    private String publicId;

    /**
     * Taken from the order, not the order item.
     */
    private Long customerId;

    // 订单项ID
    private Long orderItemId;

    // 订单ID
    private Long orderId;

    // 数字资源ID
    private Long digitalResourceId;

    // 资源名称
    private String resourceName;

    // 资源类型
    private DigitalResource.ResourceType resourceType;

    // 附件ID
    private String attachmentId;

    // 资源URL
    private String resourceUrl;

    // 创建时间
    private Instant createdAt;

    // 更新时间
    private Instant updatedAt;
}
