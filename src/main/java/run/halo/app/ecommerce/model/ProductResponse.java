/*
 * Flattens a product and its related description, images and variants into one immutable response
 * record. A one-argument overload covers the case where only the product row is at hand. The
 * longer overload maps each child collection to its response form and unwraps the optional spec
 * definition. All price bounds are copied from stored product fields rather than computed from the
 * variants.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

@Builder
public record ProductResponse(
    Long id,
    String handle,
    String title,
    String description,
    String coverImageUrl,
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    Product.ProductStatus status,
    String externalLinkUrl,
    Instant createdAt,
    Instant updatedAt,
    String content,
    List<String> images,
    List<ProductVariantResponse> productVariants,
    BigDecimal minPrice,
    BigDecimal maxPrice,
    BigDecimal minOriginalPrice,
    BigDecimal maxOriginalPrice
) {

    public static ProductResponse mapProduct(Product product) {
        // With no description and empty lists, content is null while images and productVariants
        // are empty lists rather than null.
        return mapProduct(product, null, List.of(), List.of());
    }

    public static ProductResponse mapProduct(Product product,
        @Nullable ProductDescription description,
        List<ProductImage> images,
        List<ProductVariant> variants) {
        // Description is the only nullable input, and its absence yields null content.
        var content = description == null ? null : description.getContent();
        // Image URLs keep the order of the given list, and Stream.toList returns an unmodifiable
        // list.
        var imageUrls = images.stream().map(ProductImage::getImageUrl).toList();
        // Each variant is converted with its own response mapper, one output per input, in order.
        var variantResponses = variants.stream().map(ProductVariantResponse::toResponse).toList();

        // Yields null if the product has no spec definition or the JSON column holds no data,
        // because either case leaves the Optional empty.
        var specDefinition = Optional.ofNullable(product.getSpecDefinition())
            .map(DefaultJsonColumn::getData)
            .map(SpecDefinitionPayload::from)
            .orElse(null);

        // Prices are taken as stored on the product, so a product with variants priced 5 and 9
        // shows whatever minPrice and maxPrice were last saved, not values derived here.
        return ProductResponse.builder()
            .id(product.getId())
            .handle(product.getHandle())
            .title(product.getTitle())
            .description(product.getDescription())
            .coverImageUrl(product.getCoverImageUrl())
            .productType(product.getProductType())
            .specDefinition(specDefinition)
            .categoryId(product.getCategoryId())
            .status(product.getStatus())
            .externalLinkUrl(product.getExternalLinkUrl())
            .createdAt(product.getCreatedAt())
            .updatedAt(product.getUpdatedAt())
            .content(content)
            .images(imageUrls)
            .productVariants(variantResponses)
            .minPrice(product.getMinPrice())
            .maxPrice(product.getMaxPrice())
            .minOriginalPrice(product.getMinOriginalPrice())
            .maxOriginalPrice(product.getMaxOriginalPrice())
            .build();
    }
}
