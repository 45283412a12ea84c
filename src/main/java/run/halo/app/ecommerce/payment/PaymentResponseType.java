package run.halo.app.ecommerce.payment;

/**
 * How the customer is handed over to the gateway.
 */
public enum PaymentResponseType {
    /**
     * An HTML form that submits itself to the gateway.
     */
    FORM,
    /**
     * A link to show as a QR code.
     */
    QRCODE_URL,
    /**
     * A link to send the browser to.
     */
    REDIRECT_URL
}
