package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.ShippingRate;

/**
 * A shipping rate of a zone.
 *
 * @param id the rate id, null for a new rate
 * @param name the name
 * @param description the description
 * @param price the fee charged
 * @param criteriaType what the range measures: {@code WEIGHT} (grams), {@code PRICE} (item
 *     subtotal) or, by default, the quantity of items
 * @param minValue the lower end of the range (inclusive), null for none
 * @param maxValue the upper end of the range (exclusive), null for none
 */
public record ShippingRatePayload(
    Long id,
    String name,
    String description,
    BigDecimal price,
    String criteriaType,
    BigDecimal minValue,
    BigDecimal maxValue
) {

    /**
     * Maps a stored rate back to its payload, id included.
     */
    static ShippingRatePayload from(ShippingRate rate) {
        return new ShippingRatePayload(rate.getId(), rate.getName(), rate.getDescription(),
            rate.getPrice(), rate.getCriteriaType(), rate.getMinValue(), rate.getMaxValue());
    }

    /**
     * Copies every field but id, nulls included, so leaving out minValue or maxValue clears that
     * bound; criteriaType is stored as given.
     */
    public void apply(ShippingRate rate) {
        rate.setName(name);
        rate.setDescription(description);
        rate.setPrice(price);
        rate.setCriteriaType(criteriaType);
        rate.setMinValue(minValue);
        rate.setMaxValue(maxValue);
    }
}
