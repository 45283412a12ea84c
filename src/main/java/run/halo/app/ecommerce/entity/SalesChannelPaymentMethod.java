/*
 * Join row of sales_channel_payment_methods pairing a sales channel id with a payment method id,
 * so either side can be linked to many of the other.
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
@Table("sales_channel_payment_methods")
public class SalesChannelPaymentMethod {

    @Id
    private Long id;

    private Long salesChannelId;

    private Long paymentMethodId;
}
