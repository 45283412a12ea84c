/*
 * Row of orders: one customer's purchase through a sales channel. It has separate status fields
 * for the order itself, its payment, its fulfillment and its refunds, plus the total amount,
 * customer notes, a nested shipping address, and paid, created and updated times.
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
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    @Builder.Default
    private OrderStatus status = OrderStatus.OPEN;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private RefundStatus refundStatus;

    private BigDecimal totalAmount;

    private String customerNotes;

    /**
     * Mapped to JSON through the OrderShippingAddress converters; the order holds its own address
     * fields, the same set UserAddress has, rather than an id pointing at one.
     */
    private OrderShippingAddress shippingAddress;

    private Instant paidAt;

    @CreatedDate
    private Instant createdAt;

    /**
     * Unlike createdAt, this field has no auditing annotation, so it changes only when code sets
     * it.
     */
    private Instant updatedAt;

    public enum OrderStatus {
        OPEN,
        ARCHIVED
    }

    public enum OrderPaymentStatus {
        PENDING,
        AUTHORIZING,
        PAID
    }

    public enum OrderFulfillmentStatus {
        PENDING,
        PROCESSING,
        FULFILLED
    }

    public enum RefundStatus {
        NONE
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderShippingAddress {

        private String firstName;

        private String lastName;

        private String contactPhone;

        private String province;

        private String provinceCode;

        private String city;

        private String cityCode;

        private String district;

        private String districtCode;

        private String streetAddress;

        private String postalCode;
    }
}
