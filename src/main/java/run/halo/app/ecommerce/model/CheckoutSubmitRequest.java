package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Size;

/**
 * The customer's choices at checkout.
 *
 * @param selectedAddressId one of the customer's addresses to ship to
 * @param userAddress a new address to ship to, when none is selected
 * @param saveAsNewAddress whether to keep the new address in the address book
 * @param customerNotes notes for the merchant
 */
public record CheckoutSubmitRequest(Long selectedAddressId,
                                    UserAddressUpsertRequest userAddress,
                                    Boolean saveAsNewAddress,
                                    @Size(max = 500) String customerNotes) {

    /**
     * Copy the choices onto a checkout.
     *
     * @param context the checkout
     */
    public void apply(CheckoutContext context) {
        // Every field is copied, nulls too, so a submit clears any earlier choice it leaves out.
        context.setSelectedAddressId(selectedAddressId);
        context.setUserAddress(userAddress);
        context.setSaveAsNewAddress(saveAsNewAddress);
        // Notes are limited to 500 characters only when the request is validated.
        context.setCustomerNotes(customerNotes);
    }
}
