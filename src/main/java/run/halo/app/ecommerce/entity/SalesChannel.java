/*
 * Row of sales_channels: a channel with a code, name and enabled flag; the code enum has the
 * single constant ONLINE_STORE.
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
@Table("sales_channels")
public class SalesChannel {

    @Id
    private Long id;

    private SalesChannelCode code;

    private String name;

    private Boolean isEnabled;

    public enum SalesChannelCode {
        ONLINE_STORE
    }
}
