/*
 * Exposes a customer's profile fields and status to the API.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

@Builder
public record CustomerResponse(
    Long id,
    String userId,
    String firstName,
    String email,
    String phone,
    String avatar,
    Customer.CustomerStatus status,
    Instant createdAt
) {

    /**
     * Only the listed fields are copied, so a new customer field must be added both to the record
     * and to this builder chain.
     */
    public static CustomerResponse toResponse(Customer customer) {
        return CustomerResponse.builder()
            .id(customer.getId())
            .userId(customer.getUserId())
            .firstName(customer.getFirstName())
            .email(customer.getEmail())
            .phone(customer.getPhone())
            .avatar(customer.getAvatar())
            .status(customer.getStatus())
            .createdAt(customer.getCreatedAt())
            .build();
    }
}
