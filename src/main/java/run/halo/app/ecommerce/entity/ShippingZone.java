/*
 * Row of shipping_zones inside one shipping profile, listing the province codes it covers, which
 * match the provinceCode field that addresses carry.
 */
package run.halo.app.ecommerce.entity;

import java.util.List;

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
@Table("shipping_zones")
public class ShippingZone {

    @Id
    private Long id;

    private Long shippingProfileId;

    private String name;

    private String description;

    private List<String> provinceCodes;
}
