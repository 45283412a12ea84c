/*
 * End-to-end HTTP tests of the user-center cart and address-book endpoints, plus direct calls to
 * AddressService for region lookup and validation. Requests go through WebTestClient with basic
 * auth chosen by as(). The same cart item or address is used first by its owner "customer" and
 * then by a second user "buyer", to check that each user sees only their own records. variantOf
 * seeds products and variants straight through the repositories instead of the console API. The
 * region assertions expect specific codes to resolve to the exact names asserted, from whatever
 * region data the service loads.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.AddressEntryResponse;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.AddressService;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class CartAndAddressTest {

    /**
     * Base path shared by every user-center request in this class.
     */
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    /**
     * A valid address body. Later steps copy it and remove or change one field to build each
     * rejected request.
     */
    static final Map<String, String> ADDRESS = Map.of("firstName", "Li", "contactPhone", "13800000000",
        "provinceCode", "44", "cityCode", "4403", "districtCode", "440305", "streetAddress", "1 Keji Rd");

    @Autowired
    WebTestClient webClient;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository productVariantRepository;

    @Autowired
    AddressService addressService;

    @Test
    void customerKeepsACart() {
        var variant = variantOf(Product.ProductType.PHYSICAL, "Tee");
        var external = variantOf(Product.ProductType.EXTERNAL, "Partner tee");
        var customer = as("customer");
        // The cart is cleared first, so the quantity and index [0] assertions cannot see items
        // left by an earlier test for the same user.
        customer.delete().uri(UC + "/cart-items").exchange().expectStatus().isNoContent();

        // The first add returns 201, and its id is kept for the per-item calls. The id is cast
        // through Number because the JSON number may come back as Integer or Long.
        var item = ((Number) customer.post().uri(UC + "/cart-items")
            .bodyValue(Map.of("productVariantId", variant, "quantity", 1)).exchange().expectStatus().isCreated()
            .expectBody(Map.class).returnResult().getResponseBody().get("id")).longValue();
        // Adding the same variant again merges into the existing line: quantity 1 plus 2 gives 3,
        // and no second item is created.
        customer.post().uri(UC + "/cart-items").bodyValue(Map.of("productVariantId", variant, "quantity", 2))
            .exchange().expectBody().jsonPath("$.quantity").isEqualTo(3);
        // The listing embeds the product and the variant. The price 9.50 from variantOf comes back
        // as the JSON number 9.5.
        customer.get().uri(UC + "/cart-items").exchange().expectBody()
            .jsonPath("$[0].product.title").isEqualTo("Tee").jsonPath("$[0].productVariant.price").isEqualTo(9.5);
        // PUT sets the quantity to the value sent, so 4 replaces 3 rather than being added to it.
        customer.put().uri(UC + "/cart-items/" + item).bodyValue(Map.of("quantity", 4)).exchange()
            .expectBody().jsonPath("$.quantity").isEqualTo(4);
        // A variant whose product is EXTERNAL cannot be put in the cart and is answered with 409.
        customer.post().uri(UC + "/cart-items").bodyValue(Map.of("productVariantId", external, "quantity", 1))
            .exchange().expectStatus().isEqualTo(409);

        // For another user the item counts as not found, both for update and for delete.
        as("buyer").put().uri(UC + "/cart-items/" + item).bodyValue(Map.of("quantity", 1)).exchange()
            .expectStatus().isNotFound();
        as("buyer").delete().uri(UC + "/cart-items/" + item).exchange().expectStatus().isNotFound();
        // A request without credentials is refused with 401.
        webClient.get().uri(UC + "/cart-items").exchange().expectStatus().isUnauthorized();
        // The generated OpenAPI document must declare a JSON request body for the cart POST
        // endpoint.
        webClient.get().uri("/v3/api-docs").exchange().expectBody()
            .jsonPath("$.paths['%s/cart-items'].post.requestBody.content['application/json']".formatted(UC)).exists();

        // After one item is deleted the cart can be filled again. Clearing it then leaves an empty
        // list.
        customer.delete().uri(UC + "/cart-items/" + item).exchange().expectStatus().isNoContent();
        customer.post().uri(UC + "/cart-items").bodyValue(Map.of("productVariantId", variant, "quantity", 1))
            .exchange().expectStatus().isCreated();
        customer.delete().uri(UC + "/cart-items").exchange().expectStatus().isNoContent();
        customer.get().uri(UC + "/cart-items").exchange().expectBody().jsonPath("$.length()").isEqualTo(0);
    }

    @Test
    void customerKeepsAnAddressBook() {
        var customer = as("customer");
        // Addresses are created in order first, second, and the listing below expects the newest
        // one at index 0.
        var first = createAddress(customer, ADDRESS);
        var second = createAddress(customer, Map.of("firstName", "Han", "contactPhone", "139",
            "provinceCode", "11", "cityCode", "1101", "districtCode", "110105", "streetAddress", "2 Chaoyang Rd"));

        customer.get().uri(UC + "/user-addresses").exchange().expectBody()
            .jsonPath("$[0].id").isEqualTo(second.intValue()).jsonPath("$[1].id").isEqualTo(first.intValue());
        // Reading an address returns names resolved from its province, city and district codes.
        customer.get().uri(UC + "/user-addresses/" + first).exchange().expectBody()
            .jsonPath("$.province").isEqualTo("广东省").jsonPath("$.district").isEqualTo("南山区");
        // The update replaces the region codes, and the response carries the names resolved from
        // the new codes.
        customer.put().uri(UC + "/user-addresses/" + first).bodyValue(Map.of("firstName", "Li", "contactPhone", "1",
                "provinceCode", "31", "cityCode", "3101", "districtCode", "310115", "streetAddress", "Century Ave"))
            .exchange().expectStatus().isOk().expectBody().jsonPath("$.city").isEqualTo("市辖区");

        var missingStreet = new java.util.HashMap<>(ADDRESS);
        missingStreet.remove("streetAddress");
        // A body without streetAddress is rejected with 400.
        customer.post().uri(UC + "/user-addresses").bodyValue(missingStreet).exchange().expectStatus().isBadRequest();
        var foreignArea = new java.util.HashMap<>(ADDRESS);
        // The district code is swapped for one that does not belong to the given city, so the
        // region check fails with 400.
        foreignArea.put("districtCode", "110105");
        customer.post().uri(UC + "/user-addresses").bodyValue(foreignArea).exchange().expectStatus().isBadRequest();

        // Another user gets 404 for this address, on read and on update alike.
        as("buyer").get().uri(UC + "/user-addresses/" + first).exchange().expectStatus().isNotFound();
        as("buyer").put().uri(UC + "/user-addresses/" + first).bodyValue(ADDRESS).exchange()
            .expectStatus().isNotFound();
        // Once deleted, the address is no longer found even by its owner.
        customer.delete().uri(UC + "/user-addresses/" + first).exchange().expectStatus().isNoContent();
        customer.get().uri(UC + "/user-addresses/" + first).exchange().expectStatus().isNotFound();
    }

    @Test
    void regionsAreLookedUp() {
        // listProvinces must include at least these two codes. listCities and listAreas must
        // return exactly the listed children, in this order.
        assertThat(addressService.listProvinces().map(AddressEntryResponse::code).collectList().block())
            .contains("11", "44");
        assertThat(addressService.listCities("44").map(AddressEntryResponse::name).collectList().block())
            .containsExactly("广州市", "深圳市");
        assertThat(addressService.listAreas("4403").map(AddressEntryResponse::code).collectList().block())
            .containsExactly("440304", "440305");
        // Validation passes only when each code sits under the one before it. City 4401 does not
        // contain district 440305, and province 11 does not contain city 4403.
        assertThat(addressService.isValidAddress("44", "4403", "440305").block()).isTrue();
        assertThat(addressService.isValidAddress("44", "4401", "440305").block()).isFalse();
        assertThat(addressService.isValidAddress("11", "4403", "440305").block()).isFalse();

        var address = UserAddress.builder().provinceCode("33").cityCode("3301").districtCode("330106").build();
        // resolveUserAddress fills the name fields on the object passed in. Its emitted value is
        // ignored, and the assertion reads the changed object.
        addressService.resolveUserAddress(address).block();
        assertThat(address).extracting(UserAddress::getProvince, UserAddress::getCity, UserAddress::getDistrict)
            .containsExactly("浙江省", "杭州市", "西湖区");
    }

    /**
     * Posts an address, expects 201, and returns the new id as a Long.
     */
    private Long createAddress(WebTestClient client, Map<String, ?> body) {
        return ((Number) client.post().uri(UC + "/user-addresses").bodyValue(body).exchange()
            .expectStatus().isCreated().expectBody(Map.class).returnResult().getResponseBody().get("id"))
            .longValue();
    }

    /**
     * Saves a PUBLISHED product of the given type with one PUBLISHED variant priced 9.50, and
     * returns the variant id. No stock is set.
     */
    private Long variantOf(Product.ProductType type, String title) {
        var product = productRepository.save(Product.builder().title(title).productType(type)
            .status(Product.ProductStatus.PUBLISHED).build()).block();
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(new BigDecimal("9.50"));
        variant.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
        return productVariantRepository.save(variant).block().getId();
    }

    /**
     * Returns a copy of the shared client that sends the given name as both username and password.
     */
    private WebTestClient as(String user) {
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth(user, user)).build();
    }
}
