/*
 * Input for saving an address. The region is given by codes only, and lastName and postalCode are
 * the only fields that may be blank.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;

public record UserAddressUpsertRequest(
    @NotBlank String firstName,
    String lastName,
    @NotBlank String contactPhone,
    @NotBlank String provinceCode,
    @NotBlank String cityCode,
    @NotBlank String districtCode,
    @NotBlank String streetAddress,
    String postalCode
) {
}
