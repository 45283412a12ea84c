package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A checkout item whose variant, product and stock were checked, with the price at that time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifiedCheckoutItem {

    private Long productVariantId;

    private Integer quantity;

    private Long selectedShippingRateId;

    /**
     * Kept from verification time, so later price changes to the variant do not reach it.
     */
    private BigDecimal price;

    private BigDecimal originalPrice;

    private Long cartItemId;
}
