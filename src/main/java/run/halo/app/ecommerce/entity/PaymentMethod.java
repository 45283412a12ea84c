/*
 * Row of payment_methods: a named method with an icon, a PaymentProvider, a PaymentScene, an
 * enabled flag and a config the PaymentMethodConfig converters map to JSON.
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
@Table("payment_methods")
public class PaymentMethod {

    @Id
    private Long id;

    private String name;

    private String icon;

    private PaymentProvider provider;

    private PaymentScene scene;

    private Boolean isEnabled;

    private PaymentMethodConfig config;
}
