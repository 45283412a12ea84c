/*
 * Row of fulfillment_methods: a named method of a FulfillmentType with instructions, active and
 * automated flags, and a config the FulfillmentMethodConfig converters map to JSON.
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
@Table("fulfillment_methods")
public class FulfillmentMethod {

    @Id
    private Long id;

    private String name;

    private FulfillmentType type;

    private String instructions;

    private FulfillmentMethodConfig config;

    private Boolean isActive;

    private Boolean isAutomated;
}
