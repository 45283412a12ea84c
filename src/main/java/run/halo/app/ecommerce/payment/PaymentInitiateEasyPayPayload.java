/*
 * Result data for starting an EasyPay payment: a page redirection string, a QR code pair, a
 * redirect URL and the required channel type. The nested enum keeps the lowercase wire name for
 * each channel.
 */
package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Getter;

@Builder
public record PaymentInitiateEasyPayPayload(String pageRedirectionData,
                                            EasyQrCodeResponse qrCode,
                                            String redirectUrl,
                                            @NotNull EasyPayType type
) {

    @Builder
    public record EasyQrCodeResponse(
        String qrcodeUrl, // 二维码链接
        String url // EasyPay 网页支付链接
    ) {
    }

    public enum EasyPayType {
        ALIPAY("alipay"),
        WECHAT("wechat");

        @Getter
        private final String value;

        EasyPayType(String value) {
            this.value = value;
        }

        /**
         * Maps a lowercase wire name back to its constant, so "wechat" gives WECHAT. Any other
         * text throws IllegalArgumentException, and so does a different case such as "Alipay".
         */
        static EasyPayType from(String value) {
            return switch (value) {
                case "alipay" -> ALIPAY;
                case "wechat" -> WECHAT;
                default -> throw new IllegalArgumentException("Invalid easy pay type: " + value);
            };
        }
    }
}
