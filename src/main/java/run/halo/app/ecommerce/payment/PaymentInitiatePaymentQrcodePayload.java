package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;
import java.util.Objects;

/**
 * The image of the merchant's payment QR code that the customer scans, as the payment method's settings hold it.
 */
public record PaymentInitiatePaymentQrcodePayload(
    @NotBlank String imageUrl
) {

    /**
     * A missing imageUrl gives null, which fails the NotBlank check instead of throwing here.
     */
    static PaymentInitiatePaymentQrcodePayload from(Map<String, Object> settings) {
        return new PaymentInitiatePaymentQrcodePayload(Objects.toString(settings.get("imageUrl"), null));
    }
}
