/*
 * The two kinds of fulfillment, used by both Fulfillment and FulfillmentMethod.
 */
package run.halo.app.ecommerce.entity;

public enum FulfillmentType {
    MANUAL,
    VIRTUAL
}
