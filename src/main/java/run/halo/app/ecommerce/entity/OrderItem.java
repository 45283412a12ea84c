/*
 * Row of order_items: one line of an order with product and variant ids, title, image, unit price,
 * and quantities ordered, fulfilled and refunded, plus a variant snapshot stored as JSON.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.util.List;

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
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productId;

    private Long productVariantId;

    private String itemTitle;

    private String itemImageUrl;

    private BigDecimal unitPrice;

    private Integer quantity;

    private Integer fulfilledQuantity;

    private Integer refundedQuantity;

    /**
     * Keeps its own copy of variant fields such as SKU, barcode, spec values, shipping flag,
     * weight in grams and size in millimetres, so reading them needs no product_variants row.
     */
    private ProductVariantSnapshot productVariantSnapshot;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {

        private Long productVariantId;

        private String skuCode;

        private String barcode;

        private String imageUrl;

        private List<ProductVariant.SpecValue> specValues;

        private Boolean shippingRequired;

        private Integer weightG;

        private Integer lengthMm;

        private Integer widthMm;

        private Integer heightMm;
    }
}
