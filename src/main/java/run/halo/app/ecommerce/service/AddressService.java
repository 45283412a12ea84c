package run.halo.app.ecommerce.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.AddressEntryResponse;

/**
 * Service for the regions (province, city, area) of addresses.
 */
public interface AddressService {

    /**
     * Lists all provinces.
     */
    Flux<AddressEntryResponse> listProvinces();

    /**
     * Lists the cities of a province.
     */
    Flux<AddressEntryResponse> listCities(String provinceCode);

    /**
     * Lists the areas of a city.
     */
    Flux<AddressEntryResponse> listAreas(String cityCode);

    /**
     * Tells whether the area belongs to the city and the city to the province.
     */
    Mono<Boolean> isValidAddress(String provinceCode, String cityCode, String areaCode);

    /**
     * Fills the region names of the address from its codes.
     */
    Mono<Void> resolveUserAddress(UserAddress userAddress);

    @Data
    class AddressEntry {

        private String code;

        private String name;

        /**
         * Empty, not null, for a leaf; List.of cannot be modified, so children are replaced, not
         * added to.
         */
        private List<AddressEntry> children = List.of();

        /**
         * The back link is kept out of JSON, toString, equals and hashCode, because following it
         * both ways would recurse without end.
         */
        @JsonIgnore
        @ToString.Exclude
        @EqualsAndHashCode.Exclude
        private AddressEntry parent;
    }
}
