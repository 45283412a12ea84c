/*
 * Row of product_variants: one form of a product, set apart by its spec values. It carries price
 * and original price, an inventory-tracking flag with stock, SKU and barcode, and shipping data in
 * grams and millimetres. It also has an image, a status, and the id of a shipping profile.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecValues;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Table("product_variants")
public class ProductVariant {

    @Id
    private Long id;

    private Long productId;

    /**
     * Typed as SpecValues from the model package; the nested SpecValue below is instead the
     * element type of OrderItem's snapshot list.
     */
    private SpecValues specValues;

    private BigDecimal price;

    private BigDecimal originalPrice;

    private Boolean trackInventory;

    private Integer stock;

    private String skuCode;

    private String barcode;

    private Boolean isShippingRequired;

    private Integer weightG;

    private Integer lengthMm;

    private Integer widthMm;

    private Integer heightMm;

    private String imageUrl;

    private ProductVariantStatus status;

    private Long shippingProfileId;

    /**
     * Both timestamps are filled by auditing, createdAt on insert and updatedAt on each save.
     */
    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED,
        ARCHIVED
    }

    /**
     * The value the variant takes for one spec of its product.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecValue {

        private String name;

        private String value;
    }
}
