/*
 * Data an Alipay initiation hands the client: page redirection data, a redirect link, or a QR code
 * with its trade number.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateAlipayPayload(
    String pageRedirectionData,
    String redirectUrl,
    AlipayQrCodeResponse qrCode
) {

    @Builder
    public record AlipayQrCodeResponse(
        String url,
        String outTradeNo
    ) {
    }
}
