/*
 * Drives the storefront checkout end to end against a server started on a random port, with
 * fixtures saved directly through repositories and services and the flow itself driven over HTTP.
 * Each test posts a form to /shop/checkout/prepare, then takes the redirect path and the SESSION
 * cookie from the response. It replays that cookie on later page, submit and user-center API
 * calls, and a session only answers for its own checkout path. The helpers prepare, refused and
 * form share one form encoding. The variant helper makes a priced variant whose product status and
 * stock vary per case.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingRatePayload;
import run.halo.app.ecommerce.model.ShippingZonePayload;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelService;
import run.halo.app.ecommerce.service.ShippingProfileService;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class CheckoutTest {

    /**
     * Base path of the user-center API, used for cart items and for reading and updating a
     * checkout context.
     */
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository productVariantRepository;

    @Autowired
    ShippingProfileService shippingProfileService;

    @Autowired
    PaymentMethodService paymentMethodService;

    @Autowired
    SalesChannelService salesChannelService;

    @Test
    void visitorBuysNowFromTheProductPage() {
        // Stock 3 means that buying 2 is accepted below and buying 4 is refused at the end of the
        // test.
        var variant = variant(Product.ProductStatus.PUBLISHED, 3);
        // The product page must render a form posting to the prepare endpoint and carry this
        // variant id as a value, because that form is how a visitor starts a buy-now checkout.
        webClient.get().uri("/shop/product/" + variant.getProductId()).exchange().expectBody(String.class)
            .value(html -> assertThat(html).contains("action=\"/shop/checkout/prepare\"",
                "value=\"" + variant.getId() + "\""));

        // An enabled bank-transfer method for the PC_WEB scene, given a random name so the
        // checkout page assertion can find this exact method among those left by other tests.
        var method = new PaymentMethodRequest();
        method.setProvider(PaymentProvider.BANK_TRANSFER);
        method.setScene(PaymentScene.PC_WEB);
        method.setName("Transfer " + UUID.randomUUID());
        method.setConfig(Map.of("bankName", "ICBC", "accountName", "Shop", "accountNumber", "6222"));
        method.setEnabled(true);
        // The method is linked to the ONLINE_STORE sales channel by id, so the checkout page has
        // it available.
        paymentMethodService.configureForSalesChannel(salesChannelService.getByCode(SalesChannel.SalesChannelCode.ONLINE_STORE).block().id(),
            List.of(paymentMethodService.create(method).block().id())).block();

        // A buy-now checkout for 2 units of the variant, prepared without logging in.
        var session = prepare(webClient, "BUY_NOW", Map.of("productVariantId", variant.getId(), "quantity", 2));
        // The page is fetched with a desktop User-Agent and must show the unit price 25.00, the
        // line total 50.00 (2 × 25.00) and the PC_WEB method configured above.
        webClient.get().uri(session.page()).cookie("SESSION", session.cookie())
            .header("User-Agent", "Mozilla/5.0 (X11; Linux)").exchange()
            .expectStatus().isOk().expectBody(String.class)
            .value(html -> assertThat(html).contains("<h1>Checkout</h1>", "25.00", "50.00", method.getName()));
        // Submitting this session is expected to fail with 400 and the given error text in the
        // body.
        webClient.post().uri(session.page() + "/submit").cookie("SESSION", session.cookie()).exchange()
            .expectStatus().isBadRequest().expectBody(String.class)
            .value(body -> assertThat(body).contains("授权未激活"));

        // The cookie does not open a different checkout id; instead the request is redirected to
        // the cart.
        webClient.get().uri("/shop/checkout/other").cookie("SESSION", session.cookie()).exchange()
            .expectStatus().isFound().expectHeader().location("/shop/cart");
        // The success page renders without any session cookie.
        webClient.get().uri("/shop/checkout/success").exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("your order is placed"));
        // Quantity 4 exceeds the stock of 3, and a variant whose product is still DRAFT cannot be
        // bought either; both must give 400.
        refused(webClient, "BUY_NOW", Map.of("productVariantId", variant.getId(), "quantity", 4));
        refused(webClient, "BUY_NOW", Map.of("productVariantId",
            variant(Product.ProductStatus.DRAFT, 3).getId(), "quantity", 1));
        // A form with a source but no items is rejected.
        webClient.post().uri("/shop/checkout/prepare").body(BodyInserters.fromFormData("source", "BUY_NOW"))
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void customerChecksOutTheCartAndGetsAShippingFee() {
        // The client logs in as the customer user; every cart and checkout call in this test goes
        // through it.
        var customer = webClient.mutate()
            .defaultHeaders(headers -> headers.setBasicAuth("customer", "customer")).build();
        // Each variant costs 25.00 and weighs 600 g, so the two together weigh 1200 g.
        var first = variant(Product.ProductStatus.PUBLISHED, 5);
        var second = variant(Product.ProductStatus.PUBLISHED, 5);
        // Adds one unit of each variant to the customer's cart through the user-center API and
        // keeps the returned cart item ids in order.
        var cartItems = List.of(first, second).stream().map(variant -> customer.post().uri(UC + "/cart-items")
                .bodyValue(Map.of("productVariantId", variant.getId(), "quantity", 1)).exchange()
                .expectStatus().is2xxSuccessful().expectBody(Map.class).returnResult().getResponseBody().get("id"))
            .toList();
        // The province code is shared by the shipping zone and by the address set later, so the
        // zone only applies once that address is saved.
        var province = "11";
        // The zone has two weight rates: Light costs 6 for up to 1000 g, and Heavy costs 15 from
        // 1000 g with no upper bound. The profile covers both variants.
        shippingProfileService.create(new ShippingProfileConsoleRequest("Fees " + UUID.randomUUID(), null,
            List.of(new ShippingZonePayload(null, "Zone", null, List.of(province), List.of(
                new ShippingRatePayload(null, "Light", null, BigDecimal.valueOf(6), "WEIGHT", null,
                    BigDecimal.valueOf(1000)),
                new ShippingRatePayload(null, "Heavy", null, BigDecimal.valueOf(15), "WEIGHT",
                    BigDecimal.valueOf(1000), null)))),
            List.of(first.getId(), second.getId()))).block();

        // The cart item belongs to the customer, so preparing it anonymously or as the user buyer
        // must both give 400.
        refused(webClient, "CART", Map.of("cartItemId", cartItems.getFirst()));
        refused(webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("buyer", "buyer")).build(), "CART",
            Map.of("cartItemId", cartItems.getFirst()));
        // Both cart items go into one checkout as items[0] and items[1].
        var session = prepare(customer, "CART", Map.of("cartItemId", cartItems.get(0)),
            Map.of("cartItemId", cartItems.get(1)));
        // The checkout id is the last path segment of the page path. It is reused under the
        // user-center base to reach the same context as JSON.
        var context = UC + "/checkout/" + session.page().substring("/shop/checkout/".length());
        // Before any address is set no zone matches, so the shipping fee is 0. The item title
        // comes from the variant helper.
        customer.get().uri(context).cookie("SESSION", session.cookie()).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.items.length()").isEqualTo(2)
            .jsonPath("$.items[0].product.title").isEqualTo("Kettle")
            .jsonPath("$.calculateResult.shippingFeeAmount").isEqualTo(0);

        // Saving the address and notes returns 204 with no body.
        customer.put().uri(context).cookie("SESSION", session.cookie())
            .bodyValue(Map.of("userAddress", address(province), "customerNotes", "Ring twice"))
            .exchange().expectStatus().isNoContent();
        // With province 11 the 1200 g order falls in the Heavy rate, so the fee is 15 and the
        // payable amount is 65 (2 × 25 + 15).
        customer.get().uri(context).cookie("SESSION", session.cookie()).exchange()
            .expectBody().jsonPath("$.userAddress.provinceCode").isEqualTo(province)
            .jsonPath("$.calculateResult.shippingFeeAmount").isEqualTo(15)
            .jsonPath("$.calculateResult.payableAmount").isEqualTo(65);

        // A checkout id other than the session's own gives 400 for both reading and updating.
        customer.get().uri(UC + "/checkout/other").cookie("SESSION", session.cookie()).exchange()
            .expectStatus().isBadRequest();
        customer.put().uri(UC + "/checkout/other").cookie("SESSION", session.cookie()).bodyValue(Map.of())
            .exchange().expectStatus().isBadRequest();
    }

    /**
     * Builds a complete address map in which only the province code varies.
     */
    static Map<String, Object> address(String provinceCode) {
        return Map.of("firstName", "Ada", "lastName", "Lovelace", "contactPhone", "13800000000",
            "provinceCode", provinceCode, "cityCode", "1101", "districtCode", "110101",
            "streetAddress", "1 Long Street", "postalCode", "100000");
    }

    /**
     * Holds the redirected checkout page path and the SESSION cookie value that goes with it.
     */
    private record Session(String page, String cookie) {
    }

    /**
     * Posts the form, requires a 302 redirect to a /shop/checkout/ path, and pairs that path with
     * the SESSION cookie. The call throws if the response sets no such cookie.
     */
    @SafeVarargs
    private static Session prepare(WebTestClient client, String source, Map<String, Object>... items) {
        var result = client.post().uri("/shop/checkout/prepare").body(form(source, items)).exchange()
            .expectStatus().isFound().returnResult(Void.class);
        var page = result.getResponseHeaders().getLocation().getPath();
        assertThat(page).startsWith("/shop/checkout/");
        return new Session(page, result.getResponseCookies().getFirst("SESSION").getValue());
    }

    /**
     * Posts a single-item form and requires a 400.
     */
    private static void refused(WebTestClient client, String source, Map<String, Object> item) {
        client.post().uri("/shop/checkout/prepare").body(form(source, item)).exchange()
            .expectStatus().isBadRequest();
    }

    /**
     * Encodes the source plus each item map as indexed fields; for example, the second map
     * {cartItemId=7} becomes items[1].cartItemId=7. Values are converted with String.valueOf.
     */
    @SafeVarargs
    private static BodyInserters.FormInserter<String> form(String source, Map<String, Object>... items) {
        var form = BodyInserters.fromFormData("source", source);
        for (var i = 0; i < items.length; i++) {
            for (var entry : items[i].entrySet()) {
                form.with("items[%d].%s".formatted(i, entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return form;
    }

    /**
     * Saves a new physical product titled Kettle with the given status. It then saves one
     * inventory-tracked variant priced 25.00 weighing 600 g. The variant is always PUBLISHED, so
     * only the product status decides whether it can be bought.
     */
    private ProductVariant variant(Product.ProductStatus status, int stock) {
        var product = productRepository.save(Product.builder().title("Kettle")
            .productType(Product.ProductType.PHYSICAL).status(status).build()).block();
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(new BigDecimal("25.00"));
        variant.setTrackInventory(true);
        variant.setStock(stock);
        variant.setWeightG(600);
        variant.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
        return productVariantRepository.save(variant).block();
    }
}
