/*
 * Holds the CDK settings of a virtual delivery: which generator supplies codes, a remote server's
 * URL and token, and replenishment settings.
 */
package run.halo.app.ecommerce.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CdkDeliveryConfig implements VirtualDeliveryConfigData {

    private CdkGenerator generator;

    private RemoteServerConfig remoteServerConfig;

    private ReplenishmentConfig replenishmentConfig;

    @Override
    public String getType() {
        // Always "CDK", whatever the fields hold.
        return "CDK";
    }

    public record RemoteServerConfig(
        String url,
        String token
    ) {
    }

    public record ReplenishmentConfig(
        Boolean isEnabled,
        Integer lowStockThreshold,
        Integer quantityPerFetch,
        String url,
        String method,
        String token
    ) {
    }

    /**
     * Only these two generator choices exist.
     */
    public enum CdkGenerator {
        PREDEFINED, REMOTE
    }

}
