package run.halo.app.ecommerce.service;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;

/**
 * Shipping fees of a checkout.
 */
public interface ShippingService {

    /**
     * Calculate the shipping fees of the items that need shipping: for each shipping profile
     * (the variant's own, else the default one), the zone holding the address's province and
     * a rate of it whose range holds the items. No address or no zone: no fee.
     *
     * @param context the checkout, its variants and its item amounts
     * @return one fee for each shipping profile
     */
    Flux<CalculateResult.ShippingFeeDetail> calculate(ShippingCalculationContext context);

    /**
     * Inputs of one fee calculation. The checkout gives the address and the selected rates, the
     * variant map is keyed by variant id, and the item details give the quantities and subtotals
     * that rate ranges are measured on.
     */
    @Builder
    record ShippingCalculationContext(CheckoutContext checkoutContext,
                                      Map<Long, ProductVariant> productVariantMap,
                                      List<CalculateResult.ItemPriceDetail> itemDetails) {
    }
}
