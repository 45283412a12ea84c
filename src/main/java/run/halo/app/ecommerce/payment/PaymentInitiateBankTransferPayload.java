package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;
import java.util.Objects;

/**
 * The account the customer transfers the money into, as the payment method's settings hold it.
 */
public record PaymentInitiateBankTransferPayload(
    @NotBlank String bankName,
    @NotBlank String accountName,
    @NotBlank String accountNumber
) {

    /**
     * A missing key gives null and any other value its toString; either way the NotBlank checks
     * decide.
     */
    static PaymentInitiateBankTransferPayload from(Map<String, Object> settings) {
        return new PaymentInitiateBankTransferPayload(
            Objects.toString(settings.get("bankName"), null),
            Objects.toString(settings.get("accountName"), null),
            Objects.toString(settings.get("accountNumber"), null)
        );
    }
}
