/*
 * Row of customers tying a customer record to a user through the string userId, with name, email,
 * phone, avatar, last-seen time, and status and type enums that have one constant each.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customers")
public class Customer {

    @Id
    private Long id;

    private String userId;

    private String firstName;

    private String email;

    private String phone;

    private String avatar;

    private CustomerStatus status;

    private CustomerType type;

    private Instant lastSeenAt;

    /**
     * Filled in by R2DBC auditing when the row is first inserted.
     */
    @CreatedDate
    private Instant createdAt;

    public enum CustomerStatus {
        ACTIVE
    }

    public enum CustomerType {
        USER
    }
}
