/*
 * Serves a province, city and area code hierarchy, loaded once from a JSON file on the classpath
 * when the bean is initialised. afterPropertiesSet parses the top-level entries and builds three
 * code-keyed maps, linking each city to its province and each area to its city through parent
 * references; later calls only read these maps. Listing walks the children of a looked-up entry,
 * while validation and resolution climb parent links to check that the three codes form one chain.
 * The maps are null until initialisation runs.
 */
package run.halo.app.ecommerce.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AddressEntryResponse;
import run.halo.app.ecommerce.service.AddressService;
import run.halo.app.infra.utils.JsonUtils;

@Slf4j
@Service
class AddressServiceImpl implements AddressService, InitializingBean {

    /**
     * Top-level entries keyed by code; the LinkedHashMap keeps listProvinces in file order.
     */
    private Map<String, AddressEntry> provinceMap;

    /**
     * Children of every province keyed by code; each value's parent is set to its province during
     * loading.
     */
    private Map<String, AddressEntry> cityMap;

    private Map<String, AddressEntry> areaMap;

    @Override
    public Flux<AddressEntryResponse> listProvinces() {
        return Flux.fromIterable(provinceMap.values())
            .map(AddressEntryResponse::from);
    }

    @Override
    public Flux<AddressEntryResponse> listCities(String provinceCode) {
        // An unknown province code yields an empty flux rather than an error.
        return Mono.justOrEmpty(provinceMap.get(provinceCode))
            .map(AddressEntry::getChildren)
            .flatMapMany(Flux::fromIterable)
            .map(AddressEntryResponse::from);
    }

    @Override
    public Flux<AddressEntryResponse> listAreas(String cityCode) {
        return Mono.justOrEmpty(cityMap.get(cityCode))
            .map(AddressEntry::getChildren)
            .flatMapMany(Flux::fromIterable)
            .map(AddressEntryResponse::from);
    }

    @Override
    public Mono<Boolean> isValidAddress(String provinceCode, String cityCode, String areaCode) {
        var area = areaMap.get(areaCode);
        // True only when the area exists, its parent city has cityCode and that city's parent has
        // provinceCode; a real area paired with another city's code gives false, as does an
        // unknown area code.
        return Mono.just(area != null && area.getParent().getCode().equals(cityCode)
            && area.getParent().getParent().getCode().equals(provinceCode));
    }

    /**
     * Checks the codes level by level and copies each level's name onto userAddress before
     * checking the next, so on an error the earlier names are already written. Failures come back
     * as a BadRequestException error, success as an empty Mono.
     */
    @Override
    public Mono<Void> resolveUserAddress(UserAddress userAddress) {
        var provinceCode = userAddress.getProvinceCode();
        var cityCode = userAddress.getCityCode();
        var areaCode = userAddress.getDistrictCode();

        var province = provinceMap.get(provinceCode);
        if (province == null) {
            return Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.address.invalidProvinceCode",
                    null, "Invalid province code"));
        }
        userAddress.setProvince(province.getName());

        var city = cityMap.get(cityCode);
        if (city == null) {
            return Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.address.invalidCityCode",
                    null, "Invalid city code"));
        }
        // A city that exists but sits under another province is rejected here, so the area check
        // below only needs to compare with cityCode.
        if (city.getParent() == null || !city.getParent().getCode().equals(provinceCode)) {
            return Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.address.cityNotBelongToProvince",
                    null, "City does not belong to province"));
        }
        userAddress.setCity(city.getName());

        var area = areaMap.get(areaCode);
        if (area == null) {
            return Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.address.invalidAreaCode", null,
                    "Invalid area code"));
        }
        if (area.getParent() == null || !area.getParent().getCode().equals(cityCode)) {
            return Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.address.areaNotBelongToCity", null,
                    "Area does not belong to city"));
        }
        userAddress.setDistrict(area.getName());
        return Mono.empty();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        var resource = new ClassPathResource("config/pca/pca-code.json");
        try (var is = resource.getInputStream()) {
            var entries = JsonUtils.mapper().readValue(is, new TypeReference<List<AddressEntry>>() {
            });
            log.info("Loaded {} address entries.", entries.size());
            // Duplicate codes keep the first entry met; the merge function drops later ones.
            this.provinceMap = entries.stream()
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(), (u, v) -> u,
                    LinkedHashMap::new));
            log.info("Loaded {} provinces.", provinceMap.size());

            // peek sets each city's parent while streaming, before collecting, so every value in
            // cityMap links to its province; the area pass below does the same with cities.
            this.cityMap = provinceMap.values()
                .stream()
                .flatMap(province -> province.getChildren().stream()
                    .peek(e -> e.setParent(province)))
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(), (u, v) -> u,
                    LinkedHashMap::new));
            log.info("Loaded {} cities.", cityMap.size());
            this.areaMap = cityMap.values().stream()
                .flatMap(city -> city.getChildren().stream().peek(e -> e.setParent(city)))
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(), (u, v) -> u,
                    LinkedHashMap::new));
            log.info("Loaded {} areas.", areaMap.size());
        }
    }
}
