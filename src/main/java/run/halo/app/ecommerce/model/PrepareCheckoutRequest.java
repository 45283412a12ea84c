package run.halo.app.ecommerce.model;

import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The form that starts a checkout, for example
 * {@code source=BUY_NOW&items[0].productVariantId=1&items[0].quantity=2}.
 *
 * @param source where the checkout starts
 * @param items the items
 * @param selectedAddressId the address to ship to, optional
 */
public record PrepareCheckoutRequest(CheckoutSource source, List<CheckoutItemPayload> items,
                                     Long selectedAddressId) {

    /**
     * Requires a source and at least one item.
     */
    public enum PrepareCheckoutFormValidator implements Validator {
        /**
         * A single-constant enum, so one validator instance is shared everywhere.
         */
        INSTANCE;

        @Override
        public boolean supports(Class<?> clazz) {
            return PrepareCheckoutRequest.class.isAssignableFrom(clazz);
        }

        @Override
        public void validate(Object target, Errors errors) {
            var request = (PrepareCheckoutRequest) target;
            // Both checks run, so a request missing source and items gets two errors.
            if (request.source() == null) {
                errors.rejectValue("source", "NotNull", "must not be null");
            }
            // Null and empty items are rejected alike; the items themselves are not checked here.
            if (request.items() == null || request.items().isEmpty()) {
                errors.rejectValue("items", "NotEmpty", "must not be empty");
            }
        }
    }
}
