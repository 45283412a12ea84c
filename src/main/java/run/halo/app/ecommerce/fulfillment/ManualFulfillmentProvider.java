/*
 * Builds a manual fulfillment by copying each requested item, and any carrier labels, into the
 * lists held by the context, then setting the fulfillment's status and times. The Spring component
 * reports the MANUAL provider and the MANUAL type. process changes the context's lists and
 * fulfillment in place, so the caller must pass mutable lists. Nothing is persisted here; the
 * caller reads the filled context after the returned Mono completes.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.FulfillmentType;

/**
 * Fulfillment done by an administrator: the requested items, and the carrier labels if any, in
 * which case the fulfillment is shipped; without labels it is complete.
 */
@Component
class ManualFulfillmentProvider implements FulfillmentProviderService {

    /**
     * The UTC system clock supplies the processed and completed timestamps.
     */
    private final Clock clock = Clock.systemUTC();

    @Override
    public FulfillmentProvider getProvider() {
        return FulfillmentProvider.MANUAL;
    }

    @Override
    public FulfillmentType getType() {
        return FulfillmentType.MANUAL;
    }

    @Override
    public Mono<Void> process(FulfillmentContext context) {
        // fromRunnable runs the work only on subscription and completes empty; an exception thrown
        // inside becomes an error signal.
        return Mono.fromRunnable(() -> {
            // Each requested line becomes one fulfillment item with the same order item id and
            // quantity; this step does not consult orderItemMap.
            context.request().items().forEach(item -> context.fulfillmentItems().add(
                FulfillmentItem.builder()
                    .orderItemId(item.orderItemId())
                    .quantity(item.quantity())
                    .build()));
            // A null label list counts as empty, so the request may omit labels entirely.
            Optional.ofNullable(context.request().labels()).orElse(List.of())
                .forEach(label -> context.fulfillmentLabels().add(FulfillmentLabel.builder()
                    .carrier(label.carrier())
                    .trackingNumber(label.trackingNumber())
                    .trackingUrl(label.trackingUrl())
                    .labelUrl(label.labelUrl())
                    .build()));
            var fulfillment = context.fulfillment();
            // The instant is read once, so processedAt and completedAt are identical when both are
            // set.
            var now = clock.instant();
            fulfillment.setProcessedAt(now);
            // The check reads the context's label list after the copy, so labels added before this
            // call also count. For example, two labels give SHIPPED with completedAt unset, and
            // none gives COMPLETED.
            if (context.fulfillmentLabels().isEmpty()) {
                fulfillment.setStatus(Fulfillment.FulfillmentStatus.COMPLETED);
                fulfillment.setCompletedAt(now);
            } else {
                fulfillment.setStatus(Fulfillment.FulfillmentStatus.SHIPPED);
            }
        });
    }
}
