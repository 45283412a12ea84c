package run.halo.app.ecommerce.service;

import java.time.LocalDate;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.DailyStatisticsResponse;

/**
 * Returns statistics one day at a time. The range is given as LocalDate values, with no time of
 * day or zone.
 */
public interface OrderStatisticsService {

    /**
     * Get daily order statistics between startDate and endDate.
     *
     * @param startDate start date
     * @param endDate end date
     * @return daily statistics flux
     */
    Flux<DailyStatisticsResponse> getDailyStatistics(LocalDate startDate, LocalDate endDate);
}
