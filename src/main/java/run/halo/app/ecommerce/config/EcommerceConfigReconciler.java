/*
 * Watches the single ConfigMap named ecommerce and, whenever its checksum changes, records a new
 * data snapshot, saves the map and publishes an EcommerceConfigChangedEvent. setupWith limits
 * watching and the startup sync to that name, and the assertion in reconcile relies on that limit.
 * The event's old data comes from the snapshot read before the update. Old and new data are both
 * combined with the ecommerce-default map when that map exists.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionMatcher;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.utils.SystemConfigUtils;

@Slf4j
@Component
@AllArgsConstructor
class EcommerceConfigReconciler implements Reconciler<Reconciler.Request> {

    private static final String ECOMMERCE_CONFIG = "ecommerce";

    private static final String ECOMMERCE_CONFIG_DEFAULT = "ecommerce-default";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Result reconcile(Request request) {
        // Throws IllegalStateException for any other name; the matchers and list options in
        // setupWith are what keep other requests out.
        Assert.state(Objects.equals(ECOMMERCE_CONFIG, request.name()),
            "Only ecommerce config reconciler is supported to reconcile ecommerce config.");
        client.fetch(ConfigMap.class, request.name())
            .ifPresent(configMap -> {
                // A deleted map is only logged, and no checksum, update or event follows.
                if (ExtensionUtil.isDeleted(configMap)) {
                    log.warn("Ecommerce config was attempted to be deleted");
                    return;
                }

                // Read before populateChecksum and updateDataSnapshot touch the map, so the event
                // can still report the data held by the earlier snapshot.
                var dataSnapshot = SystemConfigUtils.getDataSnapshot(configMap);
                // Only a true result leads to saving and publishing, so an unchanged map produces
                // no update and no event.
                if (SystemConfigUtils.populateChecksum(configMap)) {
                    SystemConfigUtils.updateDataSnapshot(configMap);
                    // checksum changed, update the config map
                    client.update(configMap);
                    log.info("Ecommerce config has been detected as changed");
                    eventPublisher.publishEvent(computeChangedEvent(configMap, dataSnapshot));
                }
            });
        return null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Used for add, update and delete notifications, so only the ecommerce map ever reaches
        // reconcile.
        ExtensionMatcher matcher = extension ->
            Objects.equals(extension.getMetadata().getName(), ECOMMERCE_CONFIG);
        return builder
            .extension(new ConfigMap())
            .syncAllOnStart(true)
            .syncAllListOptions(ListOptions.builder()
                .fieldQuery(Queries.equal("metadata.name", ECOMMERCE_CONFIG))
                .build())
            .onAddMatcher(matcher)
            .onUpdateMatcher(matcher)
            .onDeleteMatcher(matcher)
            .build();
    }

    /**
     * When ecommerce-default exists, both old and new data are merged with its data through
     * mergeMap, and a JSON processing error is rethrown unchecked. Otherwise the old data passes
     * through as it is, possibly null, and missing new data becomes an empty map.
     */
    private EcommerceConfigChangedEvent computeChangedEvent(ConfigMap configMap, @Nullable Map<String, String> oldData) {
        return client.fetch(ConfigMap.class, ECOMMERCE_CONFIG_DEFAULT)
            .map(defaultConfigMap -> {
                var defaultData = Objects.requireNonNullElse(defaultConfigMap.getData(), Map.<String, String>of());
                try {
                    var mergedOldData = SystemConfigUtils.mergeMap(defaultData, Objects.requireNonNullElse(oldData, Map.of()));
                    var mergedNewData = SystemConfigUtils.mergeMap(defaultData, Objects.requireNonNullElse(configMap.getData(), Map.<String, String>of()));
                    return new EcommerceConfigChangedEvent(this, mergedOldData, mergedNewData);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }).orElseGet(() ->
                new EcommerceConfigChangedEvent(this, oldData, Objects.requireNonNullElse(configMap.getData(), Map.of())));
    }
}
