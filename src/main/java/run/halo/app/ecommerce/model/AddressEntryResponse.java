/*
 * Flattens an address service entry into a code and name pair for the API.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.service.AddressService;

public record AddressEntryResponse(String code, String name) {

    public static AddressEntryResponse from(AddressService.AddressEntry entry) {
        return new AddressEntryResponse(entry.getCode(), entry.getName());
    }
}
