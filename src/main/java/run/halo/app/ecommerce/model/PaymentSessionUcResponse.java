/*
 * Builds the user-facing payment session view from an order, a payment session, the chosen payment
 * method and that method's provider. Identity, amount, status and timestamps come from the
 * session, and only the order code comes from the order. The method supplies the name and, when it
 * has one, the icon. The provider is consulted only for a fallback icon.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * Lombok generates accessors and a builder, and the Schema annotations describe each field in the
 * generated API documentation.
 */
@Data
@Builder
@Schema(description = "支付会话响应")
public class PaymentSessionUcResponse {

    @Schema(description = "支付会话唯一标识")
    private String sessionCode;

    @Schema(description = "订单编码")
    private String orderCode;

    @Schema(description = "支付方式 ID")
    private Long paymentMethodId;

    @Schema(description = "支付方式名称")
    private String paymentMethodName;

    @Schema(description = "支付方式图标")
    private String paymentMethodIcon;

    @Schema(description = "支付金额")
    private BigDecimal amount;

    /**
     * Copied unchanged from the session, so its values are those of the session's own status enum.
     */
    @Schema(description = "支付会话状态")
    private PaymentSession.PaymentSessionStatus status;

    @Schema(description = "支付超时时间")
    private Instant expireAt;

    @Schema(description = "实际支付时间")
    private Instant paidAt;

    @Schema(description = "创建时间")
    private Instant createdAt;

    /**
     * Filled from the session's last update time in from.
     */
    private Instant updatedAt;

    /**
     * All four arguments must be non-null because each is dereferenced. The provider's getIconUrl
     * is never called when the method's icon is non-blank, since the ternary evaluates only the
     * chosen branch.
     */
    public static PaymentSessionUcResponse from(
        Order order,
        PaymentSession session,
        PaymentMethod paymentMethod,
        PaymentMethodProvider provider
    ) {
        // Fall back to the provider's icon when the method has none configured
        var icon = StringUtils.isNotBlank(paymentMethod.getIcon())
            ? paymentMethod.getIcon()
            : provider.getIconUrl();
        // The payment method ID comes from the session rather than from the method object, so the
        // two are assumed to refer to the same method.
        return PaymentSessionUcResponse.builder()
            .sessionCode(session.getSessionCode())
            .orderCode(order.getOrderCode())
            .paymentMethodId(session.getPaymentMethodId())
            .paymentMethodIcon(icon)
            .paymentMethodName(paymentMethod.getName())
            .amount(session.getAmount())
            .status(session.getStatus())
            .expireAt(session.getExpireAt())
            .paidAt(session.getPaidAt())
            .createdAt(session.getCreatedAt())
            .updatedAt(session.getUpdatedAt())
            .build();
    }
}
