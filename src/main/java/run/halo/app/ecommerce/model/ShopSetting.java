/*
 * Holds the shop group's settings, an array of contact entries typed as link or image. It provides
 * a default instance and a copy built for responses.
 */
package run.halo.app.ecommerce.model;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ShopSetting {

    public static final String GROUP = "shop";

    @Schema(description = "联系方式")
    private ContactInformation[] contacts;

    /**
     * Starts with an empty array rather than null, so anyone reading contacts gets a zero-length
     * array.
     */
    public static ShopSetting defaultSetting() {
        return ShopSetting.builder()
            .contacts(new ContactInformation[0])
            .build();
    }

    /**
     * The new setting holds the same contacts array reference, so changes to its elements show in
     * both objects.
     */
    public static ShopSetting toUcResponse(ShopSetting shopSetting) {
        return ShopSetting.builder()
            .contacts(shopSetting.getContacts())
            .build();
    }

    @Data
    private static class ContactInformation {

        @Schema(requiredMode = REQUIRED, description = "联系信息标签")
        private String label;

        private String icon;

        @Schema(requiredMode = REQUIRED, description = "联系信息类型")
        private ContactType type;

        private String linkLabel;

        private String linkUrl;

        private String image;

        private String imageHref;

        private String help;
    }

    private enum ContactType {
        LINK,
        IMAGE
    }
}
