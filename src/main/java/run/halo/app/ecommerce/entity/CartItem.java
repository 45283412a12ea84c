/*
 * One row of cart_items: a customer's chosen product variant and the quantity of it, with customer
 * and variant held as plain Long ids.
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
@Table("cart_items")
public class CartItem {

    @Id
    private Long id;

    private Long customerId;

    private Long productVariantId;

    private Integer quantity;
}
