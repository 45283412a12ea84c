/*
 * Holds one day's order count, sales total, products sold and customer count.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Builder;

@Builder
public record DailyStatisticsResponse(
        LocalDate date,
        long orders,
        BigDecimal sales,
        long productsSold,
        long customers
) {
}
