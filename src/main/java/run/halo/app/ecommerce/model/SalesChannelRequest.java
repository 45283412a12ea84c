/*
 * Admin input for a sales channel: its code, name and enabled flag.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

import run.halo.app.ecommerce.entity.SalesChannel;

@Data
public class SalesChannelRequest {

    private SalesChannel.SalesChannelCode code;

    private String name;

    private Boolean enabled;
}
