/*
 * Row of user_addresses: a customer's saved address with the same fields as an order's shipping
 * address, from first and last name and phone through province, city and district with their codes
 * to street and postal code.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("user_addresses")
public class UserAddress {

    @Id
    private Long id;

    private Long customerId;

    private String firstName;

    private String lastName;

    private String contactPhone;

    private String province;

    private String provinceCode;

    private String city;

    private String cityCode;

    private String district;

    private String districtCode;

    private String streetAddress;

    private String postalCode;

    /**
     * Set by auditing on every save; the row keeps no created time.
     */
    @LastModifiedDate
    private Instant updatedAt;
}
