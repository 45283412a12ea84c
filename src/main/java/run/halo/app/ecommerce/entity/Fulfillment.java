/*
 * Row of fulfillments for one order, with a FulfillmentType, a status among five values, failure
 * message, retry count, next retry time, and processed and completed times.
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
@Table("fulfillments")
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    private FulfillmentType type;

    private FulfillmentStatus status;

    private String failureMessage;

    private Integer retryCount;

    private Instant nextRetryAt;

    private Instant processedAt;

    private Instant completedAt;

    private Instant updatedAt;

    public enum FulfillmentStatus {
        PENDING,
        PROCESSING,
        SHIPPED,
        COMPLETED,
        FAILED
    }
}
