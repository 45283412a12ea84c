package run.halo.app.ecommerce.entity;

/**
 * Where a payment is made: a desktop web page or a mobile one.
 */
public enum PaymentScene {
    PC_WEB,
    MOBILE_WEB
}
