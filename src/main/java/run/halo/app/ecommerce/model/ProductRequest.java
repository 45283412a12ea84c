/*
 * Admin input for creating or updating a product with its spec definitions, category, status,
 * content, images and variants.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * Each variant payload carries its chosen spec values, sale and original price, stock tracking and
 * stock, codes, the shipping flag with weight and dimensions, an image and a status.
 */
public record ProductRequest(
    String handle,
    String title,
    String description,
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    Product.ProductStatus status,
    String externalLinkUrl,
    String content,
    List<String> images,
    List<ProductVariantPayload> productVariants
) {

    /**
     * A variant of the product; without an id it is a new one.
     */
    public record ProductVariantPayload(
        Long id,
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
        ProductVariant.ProductVariantStatus status
    ) {
    }
}
