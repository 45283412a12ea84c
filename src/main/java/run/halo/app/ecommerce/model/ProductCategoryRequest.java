/*
 * Admin input for a product category; the name and slug must not be blank, and parentId places the
 * category under another one.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ProductCategoryRequest {

    @NotBlank
    private String name;

    @NotBlank
    private String slug;

    private String image;

    private String description;

    private Long parentId;
}
