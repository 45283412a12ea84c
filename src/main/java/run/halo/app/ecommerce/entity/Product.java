/*
 * Row of products: handle, title, description, cover image, a type of physical, virtual or
 * external, a spec definition, category, status, external link, and the minimum and maximum of
 * both current and original prices.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecDefinitions;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("products")
public class Product {

    @Id
    private Long id;

    private String handle;

    private String title;

    private String description;

    private String coverImageUrl;

    private ProductType productType;

    /**
     * Typed as SpecDefinitions from the model package, not the nested SpecDefinition class below.
     */
    private SpecDefinitions specDefinition;

    private Long categoryId;

    private ProductStatus status;

    private String externalLinkUrl;

    /**
     * These four price bounds are plain columns; nothing here derives them from the variants, so
     * they hold whatever was last saved.
     */
    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private BigDecimal minOriginalPrice;

    private BigDecimal maxOriginalPrice;

    /**
     * Both timestamps come from auditing: createdAt on insert, updatedAt on every save.
     */
    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;

    public enum ProductType {
        PHYSICAL,
        VIRTUAL,
        EXTERNAL
    }

    public enum ProductStatus {
        DRAFT,
        PUBLISHED
    }

    /**
     * A spec the variants of the product differ in, such as a color, with its values.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinition {

        private String name;

        private List<String> values;
    }
}
