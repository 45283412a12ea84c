/*
 * A sales channel as returned to the admin.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.SalesChannel;

public record SalesChannelResponse(Long id, SalesChannel.SalesChannelCode code, String name,
                                   Boolean enabled) {

    public static SalesChannelResponse from(SalesChannel channel) {
        // The entity's isEnabled value becomes enabled as is, so a null flag stays null.
        return new SalesChannelResponse(channel.getId(), channel.getCode(), channel.getName(),
            channel.getIsEnabled());
    }
}
