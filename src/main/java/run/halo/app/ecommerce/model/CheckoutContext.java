/*
 * Mutable state of a checkout carried between steps: the source, channel and verified items, the
 * chosen or new shipping address, notes, and the last calculated amounts.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Data;

/**
 * A checkout in progress, kept in the web session.
 */
@Data
public class CheckoutContext {

    private String id;

    private CheckoutSource source;

    private Long salesChannelId;

    private List<VerifiedCheckoutItem> items;

    private Boolean isShippingRequired;

    /**
     * A stored address of the customer; when it is unset, userAddress holds a new one.
     */
    private Long selectedAddressId;

    private UserAddressUpsertRequest userAddress;

    private Boolean saveAsNewAddress;

    private String customerNotes;

    private CalculateResult calculateResult;
}
