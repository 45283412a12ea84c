/*
 * Row of fulfillment_histories recording one action on a fulfillment; statusBefore and statusAfter
 * are free strings rather than the FulfillmentStatus enum, stored with a message and operator.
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
@Table("fulfillment_histories")
public class FulfillmentHistory {

    @Id
    private Long id;

    private Long fulfillmentId;

    private String action;

    private String statusBefore;

    private String statusAfter;

    private String message;

    private String operator;

    private Instant createdAt;
}
