/*
 * Row of product_categories; parentId points at another category, and the created and updated
 * times carry no auditing annotations, so only code sets them.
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
@Table("product_categories")
public class ProductCategory {

    @Id
    private Long id;

    private Long parentId;

    private String name;

    private String slug;

    private String image;

    private String description;

    private Instant createdAt;

    private Instant updatedAt;
}
