/*
 * Manages a customer's shopping cart over reactive repositories. Listing joins each cart item with
 * its product variant and product, while create, update and delete act on single items scoped to
 * the customer. Creating first runs ensureProductVariantExists, then either adds to the customer's
 * existing line for that variant or saves a new line. Update and delete load the item by id and
 * treat an item owned by another customer the same as a missing one.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.ConflictException;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Implementation of {@link CartService}.
 */
@Service
@RequiredArgsConstructor
class CartServiceImpl implements CartService {

    private final CartItemRepository cartItemRepository;
    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;

    /**
     * Issues three queries whatever the cart size: the customer's items, then the variants for the
     * distinct variant ids, then the products for the distinct product ids of the variants found.
     * The rows are then joined in memory, and the output keeps the order in which findByCustomerId
     * emitted the items.
     */
    @Override
    public Flux<CartItemResponse> listCartItems(Long customerId) {
        // Get all cart items for the customer
        return cartItemRepository.findByCustomerId(customerId)
            .collectList()
            .flatMap(cartItems -> {
                // Get all product variant IDs
                var productVariantIds = cartItems.stream()
                    .map(CartItem::getProductVariantId)
                    .collect(Collectors.toSet());

                // Fetch all product variants
                return productVariantRepository.findAllById(productVariantIds)
                    .collectList()
                    .flatMap(variants -> {
                        // Get all product IDs
                        var productIds = variants.stream()
                            .map(ProductVariant::getProductId)
                            .collect(Collectors.toSet());

                        // Fetch all products
                        return productRepository.findAllById(productIds)
                            .collectList()
                            .map(products -> {
                                // Create lookup maps
                                var variantMap = variants.stream()
                                    .collect(Collectors.toMap(ProductVariant::getId, Function.identity()));
                                var productMap = products.stream()
                                    .collect(Collectors.toMap(Product::getId, Function.identity()));

                                // Combine the data
                                return cartItems.stream()
                                    .map(cartItem -> {
                                        // A cart item whose variant was not returned gets null for
                                        // both variant and product, and a variant whose product
                                        // was not returned gets a null product; in both cases the
                                        // item is still included rather than dropped.
                                        var variant = variantMap.get(cartItem.getProductVariantId());
                                        var product = variant == null ? null : productMap.get(variant.getProductId());
                                        return CartItemResponse.toResponse(cartItem, product, variant);
                                    })
                                    .collect(Collectors.toList());
                            });
                    });
            })
            .flatMapMany(Flux::fromIterable);
    }

    /**
     * Validation must complete before the lookup is subscribed, so an invalid or external variant
     * fails with nothing written. An existing line for the same customer and variant has the
     * requested quantity added, e.g. stored 2 plus request 3 saves 5. The response uses the
     * single-argument toResponse, so it is built from the saved cart item alone, unlike the
     * listing.
     */
    @Override
    public Mono<CartItemResponse> createCartItem(Long customerId, CartItemCreateRequest request) {
        return ensureProductVariantExists(request.productVariantId())
            .then(cartItemRepository.findByCustomerIdAndProductVariantId(customerId, request.productVariantId()))
            .flatMap(existingCartItem -> {
                existingCartItem.setQuantity(existingCartItem.getQuantity() + request.quantity());
                return cartItemRepository.save(existingCartItem);
            })
            .switchIfEmpty(Mono.defer(() -> {
                // Wrapped in Mono.defer, so this builder and save run only when no existing line
                // was found.
                var newCartItem = CartItem.builder()
                    .customerId(customerId)
                    .productVariantId(request.productVariantId())
                    .quantity(request.quantity())
                    .build();
                return cartItemRepository.save(newCartItem);
            }))
            .map(CartItemResponse::toResponse);
    }

    @Override
    public Mono<CartItemResponse> updateCartItem(long id, Long customerId,
        CartItemUpdateRequest request) {
        // The owner filter turns another customer's item into an empty result, so it gets the same
        // not-found error as an absent id.
        return cartItemRepository.findById(id)
            .filter(cartItem -> customerId.equals(cartItem.getCustomerId()))
            .switchIfEmpty(Mono.error(
                new NotFoundException("problemDetail.ecommerce.cart.itemNotFound", null,
                    "Cart item not found")))
            .flatMap(existingCartItem -> {
                // Replaces the quantity outright instead of adding to it, and does not re-check
                // the variant or product.
                existingCartItem.setQuantity(request.quantity());
                return cartItemRepository.save(existingCartItem);
            })
            .map(CartItemResponse::toResponse);
    }

    @Override
    public Mono<Void> deleteCartItem(long id, Long customerId) {
        // deleteById is subscribed only after the item is found and owned by this customer, so a
        // mismatched id deletes nothing.
        return cartItemRepository.findById(id)
            .filter(cartItem -> customerId.equals(cartItem.getCustomerId()))
            .switchIfEmpty(Mono.error(
                new NotFoundException("problemDetail.ecommerce.cart.itemNotFound", null,
                    "Cart item not found")))
            .flatMap(existingCartItem -> cartItemRepository.deleteById(id));
    }

    @Override
    public Mono<Void> clearCartItems(Long customerId) {
        // Delete all cart items for the customer
        return cartItemRepository.deleteByCustomerId(customerId);
    }

    /**
     * Completes empty when the variant and its product exist and the product is not EXTERNAL. A
     * missing variant or product gives BadRequestException, and an external product gives
     * ConflictException. The product lookup waits for the variant because it needs the variant's
     * product id.
     */
    private Mono<Void> ensureProductVariantExists(Long productVariantId) {
        return productVariantRepository.findById(productVariantId)
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.cart.productVariantNotFound",
                    null, "Product variant not found")))
            .flatMap(productVariant -> {
                // Check that the variant's product exists
                return productRepository.findById(productVariant.getProductId())
                    .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.cart.productNotFound", null,
                        "Product not found for product variant")))
                    .flatMap(product -> {
                        // External link products cannot be added to the cart
                        if (product.getProductType() == Product.ProductType.EXTERNAL) {
                            return Mono.error(new ConflictException(
                                "problemDetail.ecommerce.cart.externalLinkProductNotPurchasable",
                                null, "External link product is not purchasable"));
                        }
                        // An empty completion is the success signal; createCartItem chains with
                        // then, which only waits for completion.
                        return Mono.empty();
                    });
            });
    }
}
