/*
 * Manages shipping profiles, each profile's zones, each zone's rates, and the link from product
 * variants to a profile, which is stored in the variants' shipping_profile_id column. create and
 * update first save the profile row, then run the zone work and the variant-link work concurrently
 * inside one transaction. update reconciles by id: it deletes rows the request leaves out, updates
 * rows it names, and inserts entries that have no id. Reads rebuild a console response from the
 * profile, its zones, their rates grouped by zone id, and the ids of variants pointing at it. A
 * duplicate-key error on a profile or zone save becomes a BadRequestException.
 */
package run.halo.app.ecommerce.service.impl;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;
import static org.springframework.data.relational.core.query.Criteria.where;
import static org.springframework.data.relational.core.query.Query.query;
import static org.springframework.data.relational.core.query.Update.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ShippingProfile;
import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.entity.ShippingZone;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;
import run.halo.app.ecommerce.model.ShippingRatePayload;
import run.halo.app.ecommerce.model.ShippingZonePayload;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.repository.ShippingRateRepository;
import run.halo.app.ecommerce.repository.ShippingZoneRepository;
import run.halo.app.ecommerce.service.ShippingProfileService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ShippingProfileServiceImpl implements ShippingProfileService {

    private final ShippingProfileRepository shippingProfileRepository;
    private final ShippingZoneRepository shippingZoneRepository;
    private final ShippingRateRepository shippingRateRepository;
    /**
     * Used instead of a repository for column-level selects and bulk updates on ProductVariant
     * rows, touching only id and shipping_profile_id.
     */
    private final R2dbcEntityTemplate entityTemplate;

    /**
     * Saves the profile, then creates each requested zone with its rates and points the requested
     * variants at the new profile; the response carries only what was written.
     */
    @Override
    @Transactional
    public Mono<ShippingProfileConsoleResponse> create(ShippingProfileConsoleRequest request) {
        var profileToSave = ShippingProfile.builder()
            .name(request.name())
            .description(request.description())
            .build();

        // The duplicate-key mapping sits before flatMap, so it covers only the profile save;
        // zone-name conflicts are mapped inside addShippingZone.
        return shippingProfileRepository.save(profileToSave)
            .onErrorMap(DuplicateKeyException.class, e ->
                new BadRequestException(
                    "problemDetail.ecommerce.shippingProfile.nameExists",
                    null,
                    "A shipping profile with the same name already exists."
                )
            )
            .flatMap(profile -> {
                    // The builder is shared by both branches below, each setting its own field via
                    // doOnNext, and is built only after both finish.
                    var responseBuilder = ShippingProfileConsoleResponse.builder()
                        .id(profile.getId())
                        .name(profile.getName())
                        .description(profile.getDescription())
                        .isDefault(profile.getIsDefault())
                        .createdAt(profile.getCreatedAt())
                        .updatedAt(profile.getUpdatedAt());

                    // A null zone list gives an empty Mono, so shippingZones stays unset; an empty
                    // list sets an empty list. Zones are saved concurrently through flatMap, so
                    // the returned order may differ from the request order.
                    var createZones = Mono.justOrEmpty(request.shippingZones())
                        .flatMapMany(Flux::fromIterable)
                        .flatMap(zonePayload -> addShippingZone(profile.getId(), zonePayload))
                        .collectList()
                        .doOnNext(responseBuilder::shippingZones);

                    // Ids are de-duplicated first so the affected-row count can be compared with
                    // the list size: for [5, 5, 7] the expected count is 2, and if only variant 5
                    // exists the update returns 1, the filter drops it and the create fails with a
                    // BadRequestException. A null or empty list skips the update and leaves
                    // productVariantIds unset.
                    var updateProductVariants = Mono.justOrEmpty(request.productVariantIds())
                        .map(ids -> ids.stream().distinct().toList())
                        .filter(Predicate.not(Collection::isEmpty))
                        .flatMap(productVariantIds ->
                            setShippingProfileForProductVariants(productVariantIds, profile.getId())
                                .filter(affectedRows -> affectedRows == productVariantIds.size())
                                .switchIfEmpty(
                                    Mono.error(() -> new BadRequestException(
                                        "problemDetail.ecommerce.shippingProfile"
                                            + ".productVariantsCannotBeUpdated",
                                        null,
                                        "Some product variants do not exist or cannot be"
                                            + " updated."
                                    ))
                                )
                                .thenReturn(productVariantIds)
                        )
                        .doOnNext(responseBuilder::productVariantIds);

                    // Subscribes to both branches at once and waits for both; an error in either
                    // fails the whole create.
                    return Mono.when(createZones, updateProductVariants)
                        .thenReturn(responseBuilder);
                }
            )
            .map(ShippingProfileConsoleResponse.ShippingProfileConsoleResponseBuilder::build);
    }

    /**
     * Emits empty when no profile has this id; otherwise loads zones, rates and variant ids
     * through getByShippingProfile.
     */
    @Override
    public Mono<ShippingProfileConsoleResponse> getById(Long id) {
        return shippingProfileRepository.findById(id)
            .flatMap(this::getByShippingProfile);
    }

    @Override
    public Mono<ShippingProfileConsoleResponse> getDefaultProfile() {
        // Emits empty when no profile is flagged as default.
        return shippingProfileRepository.findFirstByIsDefaultTrue()
            .flatMap(this::getByShippingProfile);
    }

    /**
     * Replaces name and description, then reconciles the variant links and the zones with the
     * request. Anything the request omits is removed from the profile.
     */
    @Override
    @Transactional
    public Mono<Void> update(Long id, ShippingProfileConsoleRequest request) {
        return shippingProfileRepository.findById(id)
            .switchIfEmpty(Mono.error(() ->
                new NotFoundException(
                    "problemDetail.ecommerce.shippingProfile.notFound",
                    null,
                    "Shipping profile not found."
                )
            ))
            .doOnNext(profile -> {
                // Both fields are overwritten as given, so a null in the request is written as
                // null.
                profile.setName(request.name());
                profile.setDescription(request.description());
            })
            .flatMap(shippingProfileRepository::save)
            .onErrorMap(DuplicateKeyException.class, e ->
                new BadRequestException(
                    "problemDetail.ecommerce.shippingProfile.nameExists",
                    null,
                    "A shipping profile with the same name already exists."
                )
            )
            .flatMap(profile -> {
                // Diffs the current variant links against the requested ids. For example, existing
                // {1, 2, 3} and requested [2, 4] give toRemove {1, 3} and toAdd {4}. A null
                // request list unlinks every current variant.
                var updateProductVariants =
                    listProductVariantIdsByShippingProfileId(profile.getId())
                        .collect(Collectors.toSet())
                        .flatMap(existing -> {
                            Set<Long> productVariantIds =
                                Optional.ofNullable(request.productVariantIds())
                                    .<Set<Long>>map(HashSet::new)
                                    .orElseGet(Set::of);
                            var toRemove = existing.stream()
                                .filter(Predicate.not(productVariantIds::contains))
                                .collect(Collectors.toSet());
                            var toAdd = productVariantIds.stream()
                                .filter(Predicate.not(existing::contains))
                                .collect(Collectors.toSet());
                            // reset runs before set because of then(). Unlike create, the
                            // affected-row counts are not checked here.
                            var reset = resetShippingProfileForProductVariants(toRemove);
                            var set = setShippingProfileForProductVariants(toAdd, profile.getId());
                            return reset.then(set);
                        });
                // Zones are matched by id. Existing zones missing from the request are deleted,
                // matched zones are updated, and request zones with a null id are inserted. A
                // request zone whose id is not among this profile's zones is neither updated nor
                // inserted.
                var updateShippingZones = shippingZoneRepository
                    .findAllByShippingProfileId(profile.getId())
                    .collectMap(ShippingZone::getId)
                    .flatMap(existingMap -> {
                        var existingZoneIds = existingMap.keySet();
                        // toMap throws IllegalStateException if two request zones carry the same
                        // id. A null zone list yields an empty map, so every existing zone is
                        // deleted.
                        Map<Long, ShippingZonePayload> requestZoneMap =
                            Optional.ofNullable(request.shippingZones())
                                .map(zones -> zones.stream()
                                    .filter(zone -> Objects.nonNull(zone.id()))
                                    .collect(toMap(ShippingZonePayload::id, Function.identity()))
                                )
                                .orElseGet(Map::of);
                        var requestZoneIds = requestZoneMap.keySet();
                        var toDeleteZoneIds = existingZoneIds.stream()
                            .filter(Predicate.not(requestZoneIds::contains))
                            .collect(Collectors.toSet());

                        var performDelete = removeShippingZones(toDeleteZoneIds);
                        var performUpdate = Flux.fromIterable(existingZoneIds)
                            .filter(requestZoneIds::contains)
                            .flatMap(zoneId -> {
                                var toUpdateZone = existingMap.get(zoneId);
                                var requestZone = requestZoneMap.get(zoneId);
                                return updateShippingZone(toUpdateZone, requestZone);
                            })
                            .then();
                        var toAddZones = Optional.ofNullable(request.shippingZones())
                            .map(zones -> zones.stream()
                                .filter(zone -> Objects.isNull(zone.id()))
                                .toList()
                            )
                            .orElseGet(List::of);
                        var performAdd = Flux.fromIterable(toAddZones)
                            .flatMap(zonePayload -> addShippingZone(profile.getId(), zonePayload))
                            .then();
                        // Delete, update and insert are subscribed concurrently and all must
                        // complete.
                        return Mono.when(performDelete, performUpdate, performAdd);
                    });
                // Variant links and zones are reconciled concurrently; this Mono completes when
                // both are done.
                return Mono.when(updateProductVariants, updateShippingZones);
            });
    }

    /**
     * Batches the lookups: one query each for profiles, zones, rates and variant links, then
     * assembles each response in memory. Ids with no profile produce no element, and output order
     * follows the order in which findAllById returns the profiles.
     */
    @Override
    public Flux<ShippingProfileConsoleResponse> listBy(Collection<Long> shippingProfileIds) {
        if (shippingProfileIds.size() == 1) {
            // A single id reuses getById instead of the batched queries.
            var id = shippingProfileIds.iterator().next();
            return getById(id).flux();
        }

        return shippingProfileRepository.findAllById(shippingProfileIds)
            .collectList()
            .flatMapMany(profiles -> {
                Map<Long, ShippingProfile> profileMap = profiles.stream()
                    .collect(toMap(ShippingProfile::getId, Function.identity()));

                // Fetch product variants for all profiles
                var collectProductVariants =
                    listProductVariantIdsByShippingProfileIds(profileMap.keySet())
                        .collectMultimap(ProductVariantWithShippingProfile::shippingProfileId);

                // zipWith waits for both the zones list and the variant multimap before assembly.
                return shippingZoneRepository
                    .findAllByShippingProfileIdIn(profileMap.keySet())
                    .collectList()
                    .zipWith(collectProductVariants)
                    .flatMapMany(tuple2 -> {
                        List<ShippingZone> zones = tuple2.getT1();
                        Map<Long, Collection<ProductVariantWithShippingProfile>>
                            productVariantMap = tuple2.getT2();
                        // The zone map is used only for its key set, to fetch all their rates in
                        // one query.
                        Map<Long, ShippingZone> zoneMap = zones.stream()
                            .collect(toMap(ShippingZone::getId, Function.identity()));
                        return shippingRateRepository
                            .findAllByShippingZoneIdIn(zoneMap.keySet())
                            .collect(groupingBy(ShippingRate::getShippingZoneId))
                            .flatMapMany(rateMap -> {
                                // Group zones by profile ID
                                var groupingZones = zones.stream()
                                    .collect(groupingBy(ShippingZone::getShippingProfileId));
                                // A profile with no zones or no linked variants gets empty lists
                                // rather than unset fields.
                                return Flux.fromIterable(profiles)
                                    .map(profile -> {
                                        var responseBuilder =
                                            ShippingProfileConsoleResponse.builder()
                                                .id(profile.getId())
                                                .name(profile.getName())
                                                .description(profile.getDescription())
                                                .isDefault(profile.getIsDefault())
                                                .createdAt(profile.getCreatedAt())
                                                .updatedAt(profile.getUpdatedAt());

                                        // Set shipping zones
                                        var zonePayloads = groupingZones
                                            .getOrDefault(profile.getId(), List.of())
                                            .stream()
                                            .map(zone -> {
                                                // Get shipping rates for the current zone
                                                List<ShippingRate> rates =
                                                    rateMap.getOrDefault(zone.getId(), List.of());
                                                return ShippingZonePayload.from(zone, rates);
                                            })
                                            .toList();
                                        responseBuilder.shippingZones(zonePayloads);

                                        // Set product variant IDs
                                        var productVariantIds =
                                            productVariantMap.getOrDefault(
                                                    profile.getId(),
                                                    List.of()
                                                )
                                                .stream()
                                                .map(ProductVariantWithShippingProfile::id)
                                                .toList();
                                        responseBuilder.productVariantIds(productVariantIds);

                                        return responseBuilder.build();
                                    });
                            });
                    });
            });
    }

    /**
     * Builds one response by fetching the profile's zones and then all their rates in a single
     * query keyed by zone id. This runs concurrently with the variant-id lookup. Both branches end
     * in collectList, so both fields are set even when the lists are empty.
     */
    private Mono<ShippingProfileConsoleResponse> getByShippingProfile(ShippingProfile profile) {
        var responseBuilder = ShippingProfileConsoleResponse.builder()
            .id(profile.getId())
            .name(profile.getName())
            .description(profile.getDescription())
            .isDefault(profile.getIsDefault())
            .createdAt(profile.getCreatedAt())
            .updatedAt(profile.getUpdatedAt());

        // Fetch shipping zones and their rates
        var fetchZones = shippingZoneRepository.findAllByShippingProfileId(profile.getId())
            // Get all zones
            .collectList()
            // Flat multimap of rates grouped by zone ID
            .flatMap(zones -> {
                // Zone ids are gathered so that the rates for every zone come back in one query
                // instead of one query per zone.
                var zoneIds = zones.stream()
                    .map(ShippingZone::getId)
                    .collect(Collectors.toSet());
                return shippingRateRepository.findAllByShippingZoneIdIn(zoneIds)
                    .collectMultimap(ShippingRate::getShippingZoneId)
                    // Combine zones and their rates into ShippingZonePayload
                    .map(zoneIdToRatesMap -> zones.stream()
                        .map(zone -> ShippingZonePayload.from(
                                zone,
                                zoneIdToRatesMap.getOrDefault(zone.getId(), List.of())
                            )
                        )
                        .collect(Collectors.toList())
                    );
            })
            .doOnNext(responseBuilder::shippingZones);

        // Fetch product variant IDs associated with the shipping profile
        var fetchProductVariantIds =
            listProductVariantIdsByShippingProfileId(profile.getId())
                .collectList()
                .doOnNext(responseBuilder::productVariantIds);

        // Each branch fills its own field on the shared builder; build runs only after both
        // complete.
        return Mono.when(fetchZones, fetchProductVariantIds)
            .thenReturn(responseBuilder)
            .map(ShippingProfileConsoleResponse.ShippingProfileConsoleResponseBuilder::build);
    }

    /**
     * Saves a new zone under the given profile, then saves its rates with the generated zone id
     * and returns a payload built from the stored zone and rates. A null rate list saves nothing
     * and yields an empty rate list.
     */
    private Mono<ShippingZonePayload> addShippingZone(
        Long shippingProfileId,
        ShippingZonePayload payload
    ) {
        var zoneToSave = ShippingZone.builder()
            .name(payload.name())
            .description(payload.description())
            .shippingProfileId(shippingProfileId)
            .provinceCodes(payload.provinceCodes())
            .build();
        return shippingZoneRepository.save(zoneToSave)
            .onErrorMap(DuplicateKeyException.class, e ->
                new BadRequestException(
                    "problemDetail.ecommerce.shippingProfile.zoneNameExists",
                    null,
                    "A shipping zone with the same name already exists in this profile."
                )
            )
            .flatMap(zone -> {
                // Create shipping rates for the new zone
                var ratesToSave = Optional.ofNullable(payload.shippingRates())
                    .map(rates -> rates.stream()
                        .map(ratePayload -> ShippingRate.builder()
                            .shippingZoneId(zone.getId())
                            .name(ratePayload.name())
                            .description(ratePayload.description())
                            .price(ratePayload.price())
                            .criteriaType(ratePayload.criteriaType())
                            .minValue(ratePayload.minValue())
                            .maxValue(ratePayload.maxValue())
                            .build()
                        )
                        .toList()
                    )
                    .orElseGet(List::of);
                return shippingRateRepository.saveAll(ratesToSave)
                    .collectList()
                    .map(rates -> ShippingZonePayload.from(zone, rates));
            });
    }

    /**
     * Applies the payload to the loaded zone and saves it, then reconciles its rates by id in the
     * same way update reconciles zones. Rates without an id are inserted, stored rates missing
     * from the request are deleted, and matched rates are updated. A request rate id that is not
     * stored for this zone is ignored.
     */
    private Mono<Void> updateShippingZone(
        ShippingZone existing,
        ShippingZonePayload payload
    ) {
        // Fails synchronously with IllegalArgumentException before any query if the zone has no
        // id.
        Assert.notNull(existing.getId(), "Existing shipping zone ID must not be null");
        payload.apply(existing);
        return shippingZoneRepository.save(existing)
            .flatMapMany(zone ->
                shippingRateRepository.findAllByShippingZoneId(zone.getId())
            )
            .collectMap(ShippingRate::getId)
            .flatMap(rateMap -> {
                var existingRateIds = rateMap.keySet();
                // toMap throws IllegalStateException on duplicate rate ids in the payload.
                Map<Long, ShippingRatePayload> requestRateMap =
                    Optional.ofNullable(payload.shippingRates())
                        .map(rates -> rates.stream()
                            .filter(rate -> Objects.nonNull(rate.id()))
                            .collect(toMap(ShippingRatePayload::id, Function.identity()))
                        )
                        .orElseGet(Map::of);
                var requestRateIds = requestRateMap.keySet();
                var toAddRates = Optional.ofNullable(payload.shippingRates())
                    .map(rates -> rates.stream()
                        .filter(rate -> Objects.isNull(rate.id()))
                        .map(ratePayload -> {
                            // Each new rate is tied to this zone before the payload fields are
                            // applied.
                            var rate = new ShippingRate();
                            rate.setShippingZoneId(existing.getId());
                            ratePayload.apply(rate);
                            return rate;
                        })
                        .toList()
                    )
                    .orElseGet(List::of);
                // Only non-empty operations are collected, so no query is issued for an empty
                // batch. When the list is empty, Mono.when completes at once.
                var performs = new ArrayList<Mono<Void>>(3);
                if (!CollectionUtils.isEmpty(toAddRates)) {
                    var performAdd = shippingRateRepository.saveAll(toAddRates).then();
                    performs.add(performAdd);
                }
                var toRemoveRateIds = existingRateIds.stream()
                    .filter(Predicate.not(requestRateIds::contains))
                    .collect(Collectors.toSet());
                if (!toRemoveRateIds.isEmpty()) {
                    var performRemove = shippingRateRepository.deleteAllById(toRemoveRateIds);
                    performs.add(performRemove);
                }
                var toUpdateRates = existingRateIds.stream()
                    .filter(requestRateIds::contains)
                    .map(id -> {
                        var toUpdateRate = rateMap.get(id);
                        var requestRate = requestRateMap.get(id);
                        // Mutates the loaded rate in place; that same object is what saveAll
                        // writes.
                        requestRate.apply(toUpdateRate);
                        return toUpdateRate;
                    })
                    .toList();
                if (!toUpdateRates.isEmpty()) {
                    var performUpdate = shippingRateRepository.saveAll(toUpdateRates).then();
                    performs.add(performUpdate);
                }
                return Mono.when(performs);
            });
    }

    /**
     * Returns an empty Mono for a null or empty collection, so no delete is issued.
     */
    private Mono<Void> removeShippingZones(Collection<Long> shippingZoneIds) {
        if (CollectionUtils.isEmpty(shippingZoneIds)) {
            return Mono.empty();
        }
        return shippingZoneRepository.deleteAllById(shippingZoneIds);
    }

    /**
     * Selects only the id column of variants linked to the profile. A null profile id yields no
     * ids without querying.
     */
    private Flux<Long> listProductVariantIdsByShippingProfileId(
        @Nullable Long shippingProfileId) {
        if (shippingProfileId == null) {
            return Flux.empty();
        }
        return entityTemplate
            .select(ProductVariant.class)
            .as(Long.class)
            .matching(query(where("shipping_profile_id").is(shippingProfileId))
                .columns("id")
            )
            .all();
    }

    /**
     * Same lookup for several profiles, selecting id and shipping_profile_id so that listBy can
     * group the results per profile.
     */
    private Flux<ProductVariantWithShippingProfile> listProductVariantIdsByShippingProfileIds(
        Collection<Long> shippingProfileIds) {
        if (CollectionUtils.isEmpty(shippingProfileIds)) {
            return Flux.empty();
        }
        return entityTemplate
            .select(ProductVariant.class)
            .as(ProductVariantWithShippingProfile.class)
            .matching(query(where("shipping_profile_id").in(shippingProfileIds))
                .columns("id", "shipping_profile_id")
            )
            .all();
    }

    /**
     * Emits the number of rows whose link was cleared. It emits 0 without querying for a null or
     * empty collection.
     */
    private Mono<Long> resetShippingProfileForProductVariants(
        @Nullable Collection<Long> productVariantIds) {
        if (CollectionUtils.isEmpty(productVariantIds)) {
            return Mono.just(0L);
        }
        return entityTemplate
            .update(ProductVariant.class)
            .matching(query(where("id").in(productVariantIds)))
            // Set to null to reset the shipping profile
            .apply(Update.update("shipping_profile_id", null));
    }

    /**
     * Emits the number of rows now linked to the profile; create compares this count with the
     * number of distinct ids. It emits 0 without querying for a null or empty collection.
     */
    private Mono<Long> setShippingProfileForProductVariants(
        @Nullable Collection<Long> productVariantIds,
        Long shippingProfileId) {
        if (CollectionUtils.isEmpty(productVariantIds)) {
            return Mono.just(0L);
        }
        return entityTemplate
            .update(ProductVariant.class)
            .matching(query(where("id").in(productVariantIds)))
            // Set to shippingProfileId to establish the relationship
            .apply(Update.update("shipping_profile_id", shippingProfileId));
    }

    /**
     * Projection target filled from the id and shipping_profile_id columns selected in
     * listProductVariantIdsByShippingProfileIds.
     */
    record ProductVariantWithShippingProfile(Long id, Long shippingProfileId) {
    }
}
