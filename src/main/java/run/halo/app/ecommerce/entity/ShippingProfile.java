/*
 * Row of shipping_profiles: a named profile with a description and isDefault flag, which product
 * variants and shipping zones refer to by id; auditing sets its created time on insert and its
 * updated time on each save.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("shipping_profiles")
public class ShippingProfile {

    @Id
    private Long id;

    private String name;

    private String description;

    private Boolean isDefault;

    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;
}
