/*
 * A product category for clients; children lets the response nest child categories into a tree of
 * any depth.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class ProductCategoryResponse {

    private Long id;

    private String name;

    private String image;

    private String slug;

    private String description;

    private Long parentId;

    private Instant createdAt;

    private Instant updatedAt;

    private List<ProductCategoryResponse> children;
}
