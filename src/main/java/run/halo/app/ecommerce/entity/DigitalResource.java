/*
 * Row of digital_resources for a product variant; resourceType says whether it points at an
 * attachment through attachmentId or at a resourceUrl, and an authToken string is kept alongside.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("digital_resources")
public class DigitalResource {

    @Id
    private Long id;

    private Long productVariantId;

    private String name;

    private String description;

    private ResourceType resourceType;

    private String attachmentId;

    private String resourceUrl;

    private String authToken;

    public enum ResourceType {
        ATTACHMENT,
        STATIC_URL
    }
}
