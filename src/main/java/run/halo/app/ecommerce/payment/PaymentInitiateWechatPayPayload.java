/*
 * Data a WeChat Pay initiation hands the client: for native pay, the code link.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateWechatPayPayload(
    WechatPayNativeResponse nativePay
) {

    @Builder
    public record WechatPayNativeResponse(
        String codeUrl
    ) {
    }
}
