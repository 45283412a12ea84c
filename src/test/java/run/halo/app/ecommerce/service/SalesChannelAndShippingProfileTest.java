/*
 * Exercises the admin services for sales channels and shipping profiles against the running
 * application and its shared database. The channel test reshapes the ONLINE_STORE channel the
 * application seeds: it shows the code may exist only once, deletes the seeded row and ends with a
 * new enabled ONLINE_STORE channel under another id. The shipping test creates a profile with one
 * zone, one rate and a linked variant, then updates it in place by sending back the saved zone and
 * rate ids.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SalesChannel.SalesChannelCode;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;
import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingRatePayload;
import run.halo.app.ecommerce.model.ShippingZonePayload;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.infra.exception.NotFoundException;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class SalesChannelAndShippingProfileTest {

    @Autowired
    SalesChannelService salesChannelService;

    @Autowired
    ShippingProfileService shippingProfileService;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository productVariantRepository;

    @Test
    void adminManagesTheSalesChannel() {
        var seeded = salesChannelService.getByCode(SalesChannelCode.ONLINE_STORE).block();
        assertThat(seeded.enabled()).isTrue();
        // channel() always uses the ONLINE_STORE code, so creating one while the seeded channel
        // exists is refused.
        assertThatThrownBy(() -> salesChannelService.create(channel("Again", true)).block())
            .isInstanceOf(BadRequestException.class);

        salesChannelService.delete(seeded.id()).block();
        assertThatThrownBy(() -> salesChannelService.getById(seeded.id()).block())
            .isInstanceOf(NotFoundException.class);
        // With the seeded row deleted the code is free again; created disabled, the new channel
        // stays out of listEnabled.
        var created = salesChannelService.create(channel("Shop", false)).block();
        assertThat(salesChannelService.listEnabled().map(SalesChannelResponse::id).collectList().block())
            .doesNotContain(created.id());

        // The update trims the name and enables the channel, so the expected response has Online
        // store without spaces.
        salesChannelService.update(created.id(), channel(" Online store ", true)).block();
        assertThat(salesChannelService.getById(created.id()).block())
            .isEqualTo(new SalesChannelResponse(created.id(), SalesChannelCode.ONLINE_STORE, "Online store", true));
        // The enabled channel must also appear in listAll.
        assertThat(salesChannelService.listAll().collectList().block()).contains(
            salesChannelService.listEnabled().blockFirst());
    }

    @Test
    void adminManagesShippingProfiles() {
        // A random name, because a second profile with the same name is refused and the database
        // is shared with other tests.
        var name = "Parcels " + UUID.randomUUID();
        var variant = variant();
        var zone = new ShippingZonePayload(null, "North", null, List.of("11"),
            List.of(rate(null, "Standard", 8)));
        var id = shippingProfileService.create(new ShippingProfileConsoleRequest(name, "Boxes",
            List.of(zone), List.of(variant))).block().id();
        assertThatThrownBy(() -> shippingProfileService.create(
            new ShippingProfileConsoleRequest(name, null, null, null)).block())
            .isInstanceOf(BadRequestException.class);
        var created = shippingProfileService.getById(id).block();
        assertThat(created.productVariantIds()).containsExactly(variant);
        var savedZone = created.shippingZones().getFirst();
        // A rate of 8 comes back as 8.00, and BigDecimal equality counts scale, so the stored
        // price has two decimals.
        assertThat(savedZone.shippingRates()).extracting(ShippingRatePayload::price)
            .containsExactly(new BigDecimal("8.00"));

        var savedRate = savedZone.shippingRates().getFirst().id();
        // Reusing the saved ids edits in place: North gains province 12, its Standard rate goes to
        // 9, Express is added, South is new with no rates, and the empty variant list unlinks the
        // variant.
        shippingProfileService.update(id, new ShippingProfileConsoleRequest(name + "!", "Crates", List.of(
            new ShippingZonePayload(savedZone.id(), "North", null, List.of("11", "12"),
                List.of(rate(savedRate, "Standard", 9), rate(null, "Express", 20))),
            new ShippingZonePayload(null, "South", null, List.of("44"), List.of())), List.of())).block();
        // No profile has id -1, so the first element is the updated profile.
        var updated = shippingProfileService.listBy(List.of(id, -1L)).blockFirst();
        assertThat(updated.name()).isEqualTo(name + "!");
        assertThat(updated.productVariantIds()).isEmpty();
        assertThat(updated.shippingZones()).extracting(ShippingZonePayload::name)
            .containsExactlyInAnyOrder("North", "South");
        assertThat(updated.shippingZones()).filteredOn(z -> z.id().equals(savedZone.id())).first()
            .satisfies(z -> assertThat(z.provinceCodes()).containsExactly("11", "12"))
            .satisfies(z -> assertThat(z.shippingRates()).extracting(ShippingRatePayload::price)
                .containsExactlyInAnyOrder(new BigDecimal("9.00"), new BigDecimal("20.00")));
    }

    private static SalesChannelRequest channel(String name, boolean enabled) {
        var request = new SalesChannelRequest();
        request.setCode(SalesChannelCode.ONLINE_STORE);
        request.setName(name);
        request.setEnabled(enabled);
        return request;
    }

    private static ShippingRatePayload rate(Long id, String name, int price) {
        return new ShippingRatePayload(id, name, null, BigDecimal.valueOf(price), null, null, null);
    }

    /**
     * Only the product link is set, which is enough for the variant to be linked to a profile.
     */
    private Long variant() {
        var variant = new ProductVariant();
        variant.setProductId(productRepository.save(Product.builder().title("Box").build()).block().getId());
        return productVariantRepository.save(variant).block().getId();
    }
}
