package run.halo.app.ecommerce.entity;

/**
 * The gateways or channels a PaymentMethod can be set to use.
 */
public enum PaymentProvider {
    STRIPE,
    ALIPAY,
    WECHAT_PAY,
    EASY_PAY,
    BANK_TRANSFER,
    PAYMENT_QRCODE
}
