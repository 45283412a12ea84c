/*
 * Turns a ProductVariant entity into a flat, immutable response record. toResponse copies each
 * field one to one, except the JSON spec-value column, which it unwraps and converts to
 * SpecValuePayload items. It assembles the result with the Lombok builder on the record.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.ProductVariant;

@Builder
public record ProductVariantResponse(
    Long id,
    Long productId,
    List<SpecValuePayload> specValues,
    BigDecimal price,
    BigDecimal originalPrice,
    Boolean trackInventory,
    Integer stock,
    String skuCode,
    String barcode,
    Boolean shippingRequired,
    Integer weightG,
    Integer lengthMm,
    Integer widthMm,
    Integer heightMm,
    String imageUrl,
    ProductVariant.ProductVariantStatus status,
    Instant createdAt,
    Instant updatedAt
) {

    public static ProductVariantResponse toResponse(ProductVariant variant) {
        // A null column and a column whose data is null both end as an empty list, so specValues
        // in the response is never null. SpecValuePayload.from runs only when data exists.
        List<SpecValuePayload> specValues = Optional.ofNullable(variant.getSpecValues())
                .map(DefaultJsonColumn::getData)
                .map(SpecValuePayload::from)
                .orElse(List.of());
        // The entity's isShippingRequired flag is exposed as shippingRequired; every other field
        // keeps its entity name.
        return ProductVariantResponse.builder()
                .id(variant.getId())
                .productId(variant.getProductId())
                .specValues(specValues)
                .price(variant.getPrice())
                .originalPrice(variant.getOriginalPrice())
                .trackInventory(variant.getTrackInventory())
                .stock(variant.getStock())
                .skuCode(variant.getSkuCode())
                .barcode(variant.getBarcode())
                .shippingRequired(variant.getIsShippingRequired())
                .weightG(variant.getWeightG())
                .lengthMm(variant.getLengthMm())
                .widthMm(variant.getWidthMm())
                .heightMm(variant.getHeightMm())
                .imageUrl(variant.getImageUrl())
                .status(variant.getStatus())
                .createdAt(variant.getCreatedAt())
                .updatedAt(variant.getUpdatedAt())
                .build();
    }
}
