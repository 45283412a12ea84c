package run.halo.app.ecommerce.schedule;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import run.halo.app.ecommerce.service.PaymentSessionService;

/**
 * Payment session scheduler for cleaning up expired payment sessions.
 *
 * <p>This scheduler runs periodically and delegates the cleanup of expired
 * sessions to the payment session service.</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PaymentSessionScheduler {

    private final PaymentSessionService paymentSessionService;

    /**
     * Clean expired payment sessions every minute.
     */
    @Scheduled(fixedRate = 60000)
    public void cleanExpiredSessions() {
        log.debug("Cleaning expired sessions");

        // subscribe does not block, so the method returns at once. The 10s timeout bounds each run
        // well inside the 60s rate. Errors are only logged, and the next run still happens.
        paymentSessionService.cleanExpiredSessions()
            .timeout(Duration.ofSeconds(10))
            .subscribe(
                count -> {
                    log.debug("Expired sessions cleaned: {}", count);
                    // The count is logged at debug on every run, but at info only when something
                    // was removed.
                    if (count > 0) {
                        log.info("Cleaned {} expired payment sessions", count);
                    }
                },
                error -> log.error("Failed to clean expired payment sessions", error)
            );
    }
}
