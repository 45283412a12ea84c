/*
 * Computes one shipping fee for each shipping profile that the shipped items of a checkout fall
 * under. Items are kept only if their variant needs shipping, then grouped by the variant's own
 * profile or else the default one; items with neither are dropped. The destination province comes
 * from the saved address or the inline address of the checkout, and without a province the result
 * is empty. For each profile the first zone listing that province is used, and its matching rates
 * are ranked: the customer's chosen rate first, then the cheapest.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ShippingProfile;
import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.repository.ShippingRateRepository;
import run.halo.app.ecommerce.repository.ShippingZoneRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.ShippingService;

@Service
@RequiredArgsConstructor
class ShippingServiceImpl implements ShippingService {

    private final UserAddressRepository userAddressRepository;

    private final ShippingProfileRepository shippingProfileRepository;

    private final ShippingZoneRepository shippingZoneRepository;

    private final ShippingRateRepository shippingRateRepository;

    @Override
    public Flux<CalculateResult.ShippingFeeDetail> calculate(ShippingCalculationContext context) {
        var checkoutContext = context.checkoutContext();
        var variants = context.productVariantMap();
        // Items whose variant is missing from the map are dropped here, so the later variants.get
        // calls in profileId and measure always find a variant.
        var shippedItems = context.itemDetails().stream()
            .filter(item -> needsShipping(checkoutContext, variants.get(item.productVariantId())))
            .toList();
        // Returning early skips the address and default-profile lookups when nothing ships.
        if (shippedItems.isEmpty()) {
            return Flux.empty();
        }
        // Wrapped in Optional so a missing default profile does not empty the zip below and
        // discard the fees of items that have their own profile.
        var defaultProfileId = shippingProfileRepository.findFirstByIsDefaultTrue()
            .map(ShippingProfile::getId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
        return provinceCode(checkoutContext).zipWith(defaultProfileId)
            .flatMapMany(tuple -> {
                // profileId is evaluated twice per item, once to drop items with no profile and
                // once as the grouping key. groupingBy builds a HashMap, so fees come out in its
                // entry order, not in item order.
                var itemsByProfile = shippedItems.stream()
                    .filter(item -> profileId(variants, item, tuple.getT2()).isPresent())
                    .collect(Collectors.groupingBy(
                        item -> profileId(variants, item, tuple.getT2()).orElseThrow()));
                // concatMap handles one profile at a time; a profile with no matching zone or rate
                // yields no fee, so there can be fewer fees than profiles.
                return Flux.fromIterable(itemsByProfile.entrySet())
                    .concatMap(entry -> fee(entry.getKey(), tuple.getT1(), entry.getValue(),
                        checkoutContext, variants));
            });
    }

    private Mono<CalculateResult.ShippingFeeDetail> fee(Long profileId, String provinceCode,
        List<CalculateResult.ItemPriceDetail> items, CheckoutContext checkoutContext,
        Map<Long, ProductVariant> variants) {
        var variantIds = items.stream()
            .map(CalculateResult.ItemPriceDetail::productVariantId)
            .collect(Collectors.toSet());
        // The rate ids the customer picked for any item of this profile. They only rank rates: a
        // chosen rate whose range does not hold the items is filtered out before ranking.
        Set<Long> selectedRateIds = checkoutContext.getItems().stream()
            .filter(item -> variantIds.contains(item.getProductVariantId()))
            .map(VerifiedCheckoutItem::getSelectedShippingRateId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // Only the first zone of the profile listing the province is considered, even if later
        // zones list it too. Its rates are kept when the measured value lies in their range, then
        // sorted with selected rates first (false sorts before true) and cheaper first within each
        // group. With rates priced 10 and 5, selecting the 10 gives 10; selecting none gives 5.
        return shippingZoneRepository.findAllByShippingProfileId(profileId)
            .filter(zone -> zone.getProvinceCodes() != null
                && zone.getProvinceCodes().contains(provinceCode))
            .next()
            .flatMapMany(zone -> shippingRateRepository.findAllByShippingZoneId(zone.getId()))
            .filter(rate -> holds(rate, measure(rate.getCriteriaType(), items, variants)))
            .sort(Comparator.comparing((ShippingRate rate) -> !selectedRateIds.contains(rate.getId()))
                .thenComparing(ShippingServiceImpl::price))
            .next()
            .map(rate -> new CalculateResult.ShippingFeeDetail(price(rate)));
    }

    private Mono<String> provinceCode(CheckoutContext context) {
        // A saved address id wins over an inline address. An unknown id or a saved address without
        // a province yields empty, with no fallback to the inline address.
        if (context.getSelectedAddressId() != null) {
            return userAddressRepository.findById(context.getSelectedAddressId())
                .mapNotNull(UserAddress::getProvinceCode);
        }
        return Mono.justOrEmpty(context.getUserAddress())
            .mapNotNull(UserAddressUpsertRequest::provinceCode);
    }

    /**
     * The variant's own flag decides; when it is null the checkout-level flag decides, and a null
     * checkout flag means no shipping.
     */
    private static boolean needsShipping(CheckoutContext context, ProductVariant variant) {
        return variant != null && Optional.ofNullable(variant.getIsShippingRequired())
            .orElse(Boolean.TRUE.equals(context.getIsShippingRequired()));
    }

    /**
     * Relies on the variant being in the map, which the filter in calculate ensures.
     */
    private static Optional<Long> profileId(Map<Long, ProductVariant> variants,
        CalculateResult.ItemPriceDetail item, Optional<Long> defaultProfileId) {
        return Optional.ofNullable(variants.get(item.productVariantId()).getShippingProfileId())
            .or(() -> defaultProfileId);
    }

    /**
     * What a rate's range is measured on: total grams for {@code WEIGHT}, the items' subtotal
     * for {@code PRICE}, otherwise the number of items.
     */
    private static BigDecimal measure(String criteriaType,
        List<CalculateResult.ItemPriceDetail> items, Map<Long, ProductVariant> variants) {
        return items.stream()
            .map(item -> switch (Optional.ofNullable(criteriaType).orElse("")) {
                // A missing weight counts as zero grams. For example, 250 g × 3 plus 100 g × 2
                // gives 950.
                case "WEIGHT" -> BigDecimal.valueOf(Optional.ofNullable(
                    variants.get(item.productVariantId()).getWeightG()).orElse(0))
                    .multiply(BigDecimal.valueOf(item.quantity()));
                case "PRICE" -> item.saleSubtotal();
                default -> BigDecimal.valueOf(item.quantity());
            })
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The minimum is inclusive, the maximum exclusive, and a null bound is open. With min 0 and
     * max 1000, 999.99 matches but 1000 does not.
     */
    private static boolean holds(ShippingRate rate, BigDecimal value) {
        return (rate.getMinValue() == null || value.compareTo(rate.getMinValue()) >= 0)
            && (rate.getMaxValue() == null || value.compareTo(rate.getMaxValue()) < 0);
    }

    /**
     * A rate without a price counts as free, both when ranking and in the fee.
     */
    private static BigDecimal price(ShippingRate rate) {
        return Optional.ofNullable(rate.getPrice()).orElse(BigDecimal.ZERO);
    }
}
