/*
 * Resource-type virtual delivery config holding only a message text; Lombok supplies the
 * accessors, the builder and both constructors.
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
public final class ResourceDeliveryConfig implements VirtualDeliveryConfigData {
    private String deliveryMessage;
    
    @Override
    public String getType() {
        return "RESOURCE";
    }
}
