package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The amounts of a checkout.
 */
@Data
public class CalculateResult {

    private List<ItemPriceDetail> itemDetails;

    private List<ShippingFeeDetail> shippingDetails;

    private BigDecimal saleTotalAmount;

    private BigDecimal originalTotalAmount;

    private BigDecimal totalDiscountAmount;

    private BigDecimal shippingFeeAmount;

    private BigDecimal payableAmount;

    /**
     * Prices, quantity and subtotals of one checkout line, at both original and sale price.
     */
    @Builder
    public record ItemPriceDetail(Long productVariantId, BigDecimal originalPrice,
                                  BigDecimal salePrice, Integer quantity,
                                  BigDecimal originalSubtotal, BigDecimal saleSubtotal,
                                  BigDecimal discountAmount) {
    }

    /**
     * The shipping fee of the items of one shipping profile.
     *
     * @param shippingFee the fee
     */
    public record ShippingFeeDetail(BigDecimal shippingFee) {
    }
}
