package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;

/**
 * Service for the cart of a customer.
 */
public interface CartService {

    /**
     * Lists the cart items of the customer, with their products and variants.
     */
    Flux<CartItemResponse> listCartItems(Long customerId);

    /**
     * Adds a product variant to the cart, or adds to its quantity if it is already there.
     */
    Mono<CartItemResponse> createCartItem(Long customerId, CartItemCreateRequest request);

    /**
     * Changes the quantity of a cart item of the customer.
     */
    Mono<CartItemResponse> updateCartItem(long id, Long customerId, CartItemUpdateRequest request);

    /**
     * Removes a cart item of the customer.
     */
    Mono<Void> deleteCartItem(long id, Long customerId);

    /**
     * Removes all cart items of the customer.
     */
    Mono<Void> clearCartItems(Long customerId);
}
