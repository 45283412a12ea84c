package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.DailyStatisticsResponse;
import run.halo.app.ecommerce.service.OrderStatisticsService;

/**
 * Implementation of OrderStatisticsService.
 *
 * <p>This service aggregates order data to generate statistics such as:
 * 1. Daily sales and order counts
 * 2. Revenue by day
 * 3. Order count by day</p>
 *
 * <p>The statistics are calculated from paid orders based on the payment status.</p>
 *
 * @see OrderStatisticsService
 * @see DailyStatisticsResponse
 */
@Service
@RequiredArgsConstructor
class OrderStatisticsServiceImpl implements OrderStatisticsService {

    private final DatabaseClient databaseClient;

    /**
     * Clock whose time zone defines the day boundaries.
     */
    @Setter(AccessLevel.PACKAGE)
    private Clock clock = Clock.systemDefaultZone();

    /**
     * Get daily statistics for a date range.
     *
     * <p>This method queries orders within the date range and aggregates:
     * - Total revenue (sales): the sum of orders.total_amount for the original order
     * - Order count: count of valid paid orders whose status is OPEN or ARCHIVED</p>
     *
     * @param startDate start date (inclusive)
     * @param endDate end date (inclusive)
     * @return Flux of daily statistics
     */
    @Override
    public Flux<DailyStatisticsResponse> getDailyStatistics(LocalDate startDate,
                                                             LocalDate endDate) {
        // Convert dates to Instant (start of day in the clock's timezone)
        ZoneId zoneId = clock.getZone();
        // The range is turned into a half-open instant window [start of startDate, start of the
        // day after endDate) in the clock's zone, so the whole of endDate is counted. On a
        // daylight-saving change day the window is 23 or 25 hours, not 24.
        Instant startInstant = startDate.atStartOfDay(zoneId).toInstant();
        // If startDate is after endDate, the window is empty or reversed. Both queries then return
        // nothing and the merge loop below produces no days.
        Instant endInstant = endDate.plusDays(1).atStartOfDay(zoneId).toInstant();

        // Query aggregated stats using native SQL
        return Mono.zip(
                getDailyOrderStats(startInstant, endInstant, zoneId),
                getDailyCustomerStats(startInstant, endInstant, zoneId)
        ).flatMapMany(tuple -> {
            // collect always emits a map, even an empty one when no rows match, so zip always
            // emits and days with no data still reach the merge.
            var orderStats = tuple.getT1();
            var customerStats = tuple.getT2();

            return mergeDailyStats(startDate, endDate, orderStats, customerStats);
        });
    }

    private Mono<Map<LocalDate, DailyOrderStat>> getDailyOrderStats(
            Instant startInstant, Instant endInstant, ZoneId zoneId) {

        // Item quantities are pre-aggregated per order so that each order's total is summed once
        String sql = """
            SELECT
                o.created_at as stat_date,
                COUNT(DISTINCT o.id) as order_count,
                COALESCE(SUM(o.total_amount), 0) as total_sales,
                CAST(COALESCE(SUM(oi.quantity), 0) AS BIGINT) as products_sold
            FROM orders o
            LEFT JOIN (
                SELECT order_id, SUM(quantity) as quantity
                FROM order_items
                GROUP BY order_id
            ) oi ON o.id = oi.order_id
            WHERE o.created_at >= :startInstant
              AND o.created_at < :endInstant
              AND o.status IN ('OPEN', 'ARCHIVED')
              AND o.payment_status = 'PAID'
            GROUP BY o.created_at
            ORDER BY stat_date
            """;

        // The SQL groups by the raw created_at instant, not by day. Several rows can therefore
        // fall on the same local date, and the merge function in collect folds them with plus.
        // Without it, toMap would throw IllegalStateException on the duplicate date key.
        return databaseClient.sql(sql)
                .bind("startInstant", startInstant)
                .bind("endInstant", endInstant)
                .map((row, metadata) -> {
                    // The calendar date is taken in the clock's zone, the same zone used for the
                    // window bounds, so rows near midnight land on the same day the window
                    // assigned them to.
                    LocalDate date = row.get("stat_date", Instant.class).atZone(zoneId).toLocalDate();
                    Long orderCount = row.get("order_count", Long.class);
                    BigDecimal totalSales = row.get("total_sales", BigDecimal.class);
                    Long productsSold = row.get("products_sold", Long.class);

                    return new DailyOrderStat(
                            date,
                            orderCount != null ? orderCount : 0L,
                            totalSales != null ? totalSales : BigDecimal.ZERO,
                            productsSold != null ? productsSold : 0L
                    );
                })
                .all()
                .collect(Collectors.toMap(DailyOrderStat::date, stat -> stat, DailyOrderStat::plus));
    }

    private Mono<Map<LocalDate, Long>> getDailyCustomerStats(
            Instant startInstant, Instant endInstant, ZoneId zoneId) {

        String sql = """
            SELECT
                created_at as stat_date,
                COUNT(*) as customer_count
            FROM customers
            WHERE created_at >= :startInstant
              AND created_at < :endInstant
            GROUP BY created_at
            ORDER BY stat_date
            """;

        // As with orders, rows are per instant, and Long::sum adds up the counts that share a
        // local date.
        return databaseClient.sql(sql)
                .bind("startInstant", startInstant)
                .bind("endInstant", endInstant)
                .map((row, metadata) -> {
                    LocalDate date = row.get("stat_date", Instant.class).atZone(zoneId).toLocalDate();
                    Long customerCount = row.get("customer_count", Long.class);
                    return Map.entry(date, customerCount != null ? customerCount : 0L);
                })
                .all()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Long::sum));
    }

    private Flux<DailyStatisticsResponse> mergeDailyStats(
            LocalDate startDate,
            LocalDate endDate,
            Map<LocalDate, DailyOrderStat> orderStats,
            Map<LocalDate, Long> customerStats) {

        // Fill in all dates in range, using defaults for dates with no orders
        var mergedStats = new LinkedHashMap<LocalDate, DailyStatisticsResponse>();

        // Both ends are inclusive. A three-day range yields exactly three entries, with zeros for
        // days that have no orders or customers.
        for (LocalDate currentDate = startDate;
             !currentDate.isAfter(endDate);
             currentDate = currentDate.plusDays(1)) {

            DailyOrderStat orderStat = orderStats.get(currentDate);
            Long customerCount = customerStats.getOrDefault(currentDate, 0L);

            DailyStatisticsResponse dailyStat = DailyStatisticsResponse.builder()
                    .date(currentDate)
                    .orders(orderStat != null ? orderStat.orderCount() : 0L)
                    .sales(orderStat != null ? orderStat.totalSales() : BigDecimal.ZERO)
                    .productsSold(orderStat != null ? orderStat.productsSold() : 0L)
                    .customers(customerCount)
                    .build();

            // The LinkedHashMap keeps insertion order, so the Flux emits days in ascending date
            // order.
            mergedStats.put(currentDate, dailyStat);
        }

        return Flux.fromIterable(mergedStats.values());
    }

    /**
     * Record for daily order statistics.
     */
    private record DailyOrderStat(
            LocalDate date,
            long orderCount,
            BigDecimal totalSales,
            long productsSold
    ) {

        /**
         * Only called by toMap for two stats under the same date key, so keeping this record's
         * date is correct.
         */
        DailyOrderStat plus(DailyOrderStat other) {
            return new DailyOrderStat(date, orderCount + other.orderCount,
                    totalSales.add(other.totalSales), productsSold + other.productsSold);
        }
    }
}
