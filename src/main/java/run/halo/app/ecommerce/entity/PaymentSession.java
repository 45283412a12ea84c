/*
 * Row of payment_sessions: one payment attempt for an order through a payment method. It has its
 * own session code, an amount, a status among six states, and expiry and paid times. The gateway
 * trade number and gateway payloads are kept as strings.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_sessions")
public class PaymentSession {

    @Id
    private Long id;

    private String sessionCode;

    private Long orderId;

    private Long paymentMethodId;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private Instant expireAt;

    private Instant paidAt;

    private String gatewayTradeNo;

    private String gatewayPayload;

    private String gatewayNotifyPayload;

    /**
     * Auditing fills createdAt on insert, while updatedAt has no annotation and is set only by the
     * code that saves.
     */
    @CreatedDate
    private Instant createdAt;

    private Instant updatedAt;

    public enum PaymentSessionStatus {
        PENDING,
        AUTHORIZED,
        SUCCESS,
        FAILED,
        CANCELLED,
        EXPIRED
    }
}
