/*
 * Row of shipping_rates: a priced rate within one shipping zone, with a name and description, a
 * criteriaType kept as a free string, and minValue and maxValue as BigDecimal bounds.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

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
@Table("shipping_rates")
public class ShippingRate {

    @Id
    private Long id;

    private Long shippingZoneId;

    private String name;

    private String description;

    private BigDecimal price;

    private String criteriaType;

    private BigDecimal minValue;

    private BigDecimal maxValue;
}
