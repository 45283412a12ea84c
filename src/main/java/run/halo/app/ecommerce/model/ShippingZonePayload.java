package run.halo.app.ecommerce.model;

import java.util.Collection;
import java.util.List;

import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.entity.ShippingZone;

/**
 * A shipping zone: the provinces it covers and its rates.
 *
 * @param id the zone id, null for a new zone
 * @param name the name, unique in its profile
 * @param description the description
 * @param provinceCodes the codes of the provinces the zone covers
 * @param shippingRates the rates of the zone
 */
public record ShippingZonePayload(
    Long id,
    String name,
    String description,
    List<String> provinceCodes,
    List<ShippingRatePayload> shippingRates
) {

    /**
     * Rates are passed in separately, and the payload keeps them in the order of the given
     * collection.
     */
    public static ShippingZonePayload from(ShippingZone zone, Collection<ShippingRate> rates) {
        return new ShippingZonePayload(zone.getId(), zone.getName(), zone.getDescription(),
            zone.getProvinceCodes(), rates.stream().map(ShippingRatePayload::from).toList());
    }

    /**
     * Copies name, description and province codes, but neither id nor rates; rates must be applied
     * separately.
     */
    public void apply(ShippingZone zone) {
        zone.setName(name);
        zone.setDescription(description);
        zone.setProvinceCodes(provinceCodes);
    }
}
