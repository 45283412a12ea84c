/*
 * Row of fulfillment_labels holding the shipping data for one fulfillment: carrier, tracking
 * number, and the tracking and label URLs.
 */
package run.halo.app.ecommerce.entity;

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
@Table("fulfillment_labels")
public class FulfillmentLabel {

    @Id
    private Long id;

    private Long fulfillmentId;

    private String carrier;

    private String trackingNumber;

    private String trackingUrl;

    private String labelUrl;
}
