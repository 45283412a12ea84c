package run.halo.app.ecommerce.fulfillment;

/**
 * Represents the method used to fulfill an order.
 *
 */
public enum FulfillmentProvider {
    /**
     * Manual fulfillment by an administrator.
     */
    MANUAL,

    /**
     * Automated virtual fulfillment.
     */
    VIRTUAL
}
