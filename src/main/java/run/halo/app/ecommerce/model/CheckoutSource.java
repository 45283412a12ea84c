package run.halo.app.ecommerce.model;

/**
 * Where a checkout starts.
 */
public enum CheckoutSource {
    /**
     * One variant bought straight from its product page.
     */
    BUY_NOW,
    /**
     * Items of the customer's cart.
     */
    CART
}
