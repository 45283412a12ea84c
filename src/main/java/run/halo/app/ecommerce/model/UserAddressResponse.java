/*
 * Turns a stored UserAddress into the shape the API returns. Each region level is sent both as a
 * name and as a code, along with the contact fields and when the address was last changed.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.UserAddress;

/**
 * The builder is used only by toResponse below, so a new field has to be added both here and in
 * that chain.
 */
@Builder
public record UserAddressResponse(
    Long id,
    String firstName,
    String lastName,
    String contactPhone,
    String province,
    String provinceCode,
    String city,
    String cityCode,
    String district,
    String districtCode,
    String streetAddress,
    String postalCode,
    Instant updatedAt
) {

    /**
     * Copies each field across unchanged, with no lookup or formatting, so any null in the entity
     * stays null in the response.
     */
    public static UserAddressResponse toResponse(UserAddress address) {
        return UserAddressResponse.builder()
            .id(address.getId())
            .firstName(address.getFirstName())
            .lastName(address.getLastName())
            .contactPhone(address.getContactPhone())
            .province(address.getProvince())
            .provinceCode(address.getProvinceCode())
            .city(address.getCity())
            .cityCode(address.getCityCode())
            .district(address.getDistrict())
            .districtCode(address.getDistrictCode())
            .streetAddress(address.getStreetAddress())
            .postalCode(address.getPostalCode())
            .updatedAt(address.getUpdatedAt())
            .build();
    }
}
