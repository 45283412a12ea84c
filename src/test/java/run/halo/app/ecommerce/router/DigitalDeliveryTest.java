/*
 * Exercises the console and user-center HTTP APIs for virtual goods: importing, searching and
 * deleting CDKs, CRUD on digital resources, per-variant virtual delivery configs, and the
 * fulfillment-method and customer-resource services called directly. Console requests go through
 * send and admin with basic auth as admin, while customer requests go through as(user). newVariant
 * creates a fresh virtual product through the console API, so each test works on its own variant
 * id. orderItem and granted save orders, items, CDKs and resource grants straight through
 * repositories, giving a customer something to read. Ownership is checked by repeating a
 * customer's request as the user buyer and expecting 403.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.DigitalResource;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CustomerDigitalResourceService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.FulfillmentMethodService;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class DigitalDeliveryTest {

    /**
     * Base path of the admin console API; send prefixes every path with it.
     */
    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    /**
     * Base path of the user-center API used by customers.
     */
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    FulfillmentMethodService fulfillmentMethodService;

    @Autowired
    CustomerService customerService;

    @Autowired
    CustomerDigitalResourceService customerDigitalResourceService;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    OrderItemRepository orderItemRepository;

    @Autowired
    CdkRepository cdkRepository;

    @Autowired
    CustomerDigitalResourceRepository customerDigitalResourceRepository;

    @Autowired
    ReactiveExtensionClient client;

    @Test
    void adminImportsListsAndDeletesCdks() {
        var variant = newVariant();
        // Imports three codes in one batch, only one of them with a secret. The response lists the
        // created CDKs, and each must be AVAILABLE and carry the batch remark.
        var imported = send(HttpMethod.POST, "/cdks/-/batch", Map.of("productVariantId", variant, "remark", "batch 1",
            "cdks", List.of(Map.of("code", "ALPHA-1", "secret", "s1"), Map.of("code", "ALPHA-2"),
                Map.of("code", "BETA-1"))))
            .expectStatus().isOk().expectBody(List.class).returnResult().getResponseBody();
        assertThat(imported).hasSize(3).allSatisfy(cdk -> assertThat((Map<String, Object>) cdk)
            .containsEntry("status", "AVAILABLE").containsEntry("remark", "batch 1"));

        // The lowercase keyword matches ALPHA-1 and ALPHA-2 but not BETA-1, giving 2 results. The
        // console listing also returns the secret.
        admin().get().uri(CONSOLE + "/cdks?productVariantId={v}&keyword=alpha&statuses=AVAILABLE", variant).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.content.length()").isEqualTo(2)
            .jsonPath("$.content[?(@.code == 'ALPHA-1')].secret").isEqualTo("s1");
        // Nothing has been sold right after the import, so filtering on SOLD gives an empty page.
        admin().get().uri(CONSOLE + "/cdks?productVariantId={v}&statuses=SOLD", variant).exchange()
            .expectBody().jsonPath("$.content.length()").isEqualTo(0);
        // With a page size of 1, page 1 must hold ALPHA-1, while totalElements still counts both
        // keyword matches.
        admin().get().uri(CONSOLE + "/cdks?productVariantId={v}&keyword=alpha&size=1&page=1", variant).exchange()
            .expectBody().jsonPath("$.content[0].code").isEqualTo("ALPHA-1").jsonPath("$.totalElements").isEqualTo(2);

        // Deleting one of the three imported codes leaves 2 in the unfiltered listing for the
        // variant.
        var id = ((Map<?, ?>) imported.getFirst()).get("id");
        admin().delete().uri(CONSOLE + "/cdks/" + id).exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "/cdks?productVariantId={v}", variant).exchange()
            .expectBody().jsonPath("$.content.length()").isEqualTo(2);
    }

    @Test
    void adminManagesDigitalResources() {
        var variant = newVariant();
        // A STATIC_URL resource with a link is created with 201, and its id is kept for the update
        // and delete steps.
        var url = send(HttpMethod.POST, "/digital-resources", Map.of("productVariantId", variant, "name", "Manual",
            "resourceType", "STATIC_URL", "resourceUrl", "https://files.example/manual.pdf"))
            .expectStatus().isCreated().expectBody(Map.class).returnResult().getResponseBody().get("id");
        // An ATTACHMENT resource is accepted when given an attachment id instead of a URL.
        send(HttpMethod.POST, "/digital-resources", Map.of("productVariantId", variant, "name", "Installer",
            "resourceType", "ATTACHMENT", "attachmentId", "installer-zip")).expectStatus().isCreated();
        // A STATIC_URL resource without resourceUrl is rejected, so only the first two resources
        // are stored.
        send(HttpMethod.POST, "/digital-resources", Map.of("productVariantId", variant, "name", "No link",
            "resourceType", "STATIC_URL")).expectStatus().isBadRequest();

        admin().get().uri(CONSOLE + "/product-variants/{v}/digital-resources", variant).exchange()
            .expectBody().jsonPath("$.length()").isEqualTo(2);
        // The JSONPath filter compares ids as numbers, so the id is inserted without quotes.
        admin().get().uri(CONSOLE + "/digital-resources").exchange()
            .expectBody().jsonPath("$[?(@.id == %s)].name".formatted(url)).isEqualTo("Manual");
        // PUT sends the full resource and replaces both the name and the URL.
        send(HttpMethod.PUT, "/digital-resources/" + url, Map.of("productVariantId", variant, "name", "Manual v2",
            "resourceType", "STATIC_URL", "resourceUrl", "https://files.example/manual-2.pdf"))
            .expectStatus().isOk();
        admin().get().uri(CONSOLE + "/digital-resources/" + url).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.name").isEqualTo("Manual v2")
            .jsonPath("$.resourceUrl").isEqualTo("https://files.example/manual-2.pdf");

        // The first delete returns 204; after that, both reading and deleting the same id give
        // 404.
        admin().delete().uri(CONSOLE + "/digital-resources/" + url).exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "/digital-resources/" + url).exchange().expectStatus().isNotFound();
        admin().delete().uri(CONSOLE + "/digital-resources/" + url).exchange().expectStatus().isNotFound();
    }

    @Test
    void adminSetsAVariantsVirtualDelivery() {
        var variant = newVariant();
        // This map is reused so the second POST sends exactly the same CDK config.
        var predefined = Map.of("productVariantId", variant, "deliveryType", "CDK", "isEnabled", true,
            "config", Map.of("type", "CDK", "generator", "PREDEFINED"));
        var id = send(HttpMethod.POST, "/virtual-delivery-configs", predefined).expectStatus().isCreated()
            .expectBody(Map.class).returnResult().getResponseBody().get("id");
        // A second CDK config for the same variant is rejected, while a RESOURCE config for that
        // variant is still created.
        send(HttpMethod.POST, "/virtual-delivery-configs", predefined).expectStatus().isBadRequest();
        send(HttpMethod.POST, "/virtual-delivery-configs", Map.of("productVariantId", variant,
            "deliveryType", "RESOURCE", "isEnabled", true, "config", Map.of("type", "RESOURCE",
                "deliveryMessage", "Enjoy"))).expectStatus().isCreated();

        // The update switches the CDK generator to REMOTE with a remote server URL and token, and
        // disables the config.
        send(HttpMethod.PUT, "/virtual-delivery-configs/" + id, Map.of("productVariantId", variant,
            "deliveryType", "CDK", "isEnabled", false, "config", Map.of("type", "CDK", "generator", "REMOTE",
                "remoteServerConfig", Map.of("url", "https://codes.example/issue", "token", "t0ken"))))
            .expectStatus().isOk();
        // Reading the config back shows it disabled, with the REMOTE generator and the stored
        // token returned as is.
        admin().get().uri(CONSOLE + "/virtual-delivery-configs/" + id).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.isEnabled").isEqualTo(false)
            .jsonPath("$.config.generator").isEqualTo("REMOTE")
            .jsonPath("$.config.remoteServerConfig.token").isEqualTo("t0ken");
        // The per-variant list holds both configs; the RESOURCE one is picked out to check its
        // delivery message.
        admin().get().uri(CONSOLE + "/product-variants/{v}/virtual-delivery-configs", variant).exchange()
            .expectBody().jsonPath("$[?(@.deliveryType == 'RESOURCE')].config.deliveryMessage").isEqualTo("Enjoy");
        admin().get().uri(CONSOLE + "/virtual-delivery-configs").exchange()
            .expectBody().jsonPath("$[?(@.id == %s)].deliveryType".formatted(id)).isEqualTo("CDK");

        admin().delete().uri(CONSOLE + "/virtual-delivery-configs/" + id).exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "/virtual-delivery-configs/" + id).exchange().expectStatus().isNotFound();
    }

    @Test
    void fulfillmentMethodsAreKept() {
        // The name is given a leading space, and the service stores it trimmed.
        var request = new FulfillmentMethodRequest();
        request.setName(" Courier " + UUID.randomUUID());
        request.setType(FulfillmentType.MANUAL);
        request.setActive(true);
        var created = fulfillmentMethodService.create(request).block();
        assertThat(created.name()).isEqualTo(request.getName().trim());

        request.setInstructions("Ring twice");
        request.setAutomated(false);
        // An update with the same request plus instructions returns the new instructions, and a
        // fresh read shows automated as false.
        assertThat(fulfillmentMethodService.update(created.id(), request).block().instructions())
            .isEqualTo("Ring twice");
        assertThat(fulfillmentMethodService.getById(created.id()).block().automated()).isFalse();
        // The record from getById must equal an element of listAll.
        assertThat(fulfillmentMethodService.listAll().collectList().block()).contains(
            fulfillmentMethodService.getById(created.id()).block());
        // Creating again with the same request, and so the same name, throws BadRequestException.
        assertThatThrownBy(() -> fulfillmentMethodService.create(request).block())
            .isInstanceOf(BadRequestException.class);

        // After delete, getById completes empty, so blockOptional gives an empty Optional.
        fulfillmentMethodService.delete(created.id()).block();
        assertThat(fulfillmentMethodService.getById(created.id()).blockOptional()).isEmpty();
    }

    @Test
    void customerReadsTheCdksOfAnOrderItem() {
        // A SOLD code is tied to an order item owned by the customer, by both the item id and the
        // order id.
        var item = orderItem("customer", newVariant());
        cdkRepository.save(Cdk.builder().productVariantId(item.getProductVariantId()).code("GIFT-1").secret("pw")
            .status(Cdk.CdkStatus.SOLD).orderItemId(item.getId()).orderId(item.getOrderId()).build()).block();

        // The owner reads the code together with its secret, and the user buyer is refused with
        // 403 for the same item.
        as("customer").get().uri(UC + "/order-items/{id}/cdks", item.getId()).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$[0].code").isEqualTo("GIFT-1").jsonPath("$[0].secret").isEqualTo("pw");
        as("buyer").get().uri(UC + "/order-items/{id}/cdks", item.getId()).exchange().expectStatus().isForbidden();
    }

    @Test
    void customerDownloadsAndReadsBoughtResources() {
        var item = orderItem("customer", newVariant());
        // The Attachment is created through the extension client under a random metadata name. The
        // ATTACHMENT grant refers to it by that name, and its permalink is where the download is
        // expected to redirect.
        var attachment = new Attachment();
        attachment.setMetadata(new Metadata());
        attachment.getMetadata().setName("setup-" + UUID.randomUUID());
        attachment.setPermalink("https://cdn.example/setup.zip");
        client.create(attachment).block();
        var url = granted(item, DigitalResource.ResourceType.STATIC_URL, null, "https://files.example/guide.pdf");
        var file = granted(item, DigitalResource.ResourceType.ATTACHMENT, attachment.getMetadata().getName(), null);

        // Downloads are addressed by publicId. Each one answers with a 302 to the resource URL, or
        // to the attachment's permalink for an attachment.
        var download = UC + "/digital-resources/{publicId}/download";
        as("customer").get().uri(download, url.getPublicId()).exchange().expectStatus().isFound()
            .expectHeader().location("https://files.example/guide.pdf");
        as("customer").get().uri(download, file.getPublicId()).exchange().expectStatus().isFound()
            .expectHeader().location("https://cdn.example/setup.zip");
        // The user buyer cannot download a resource granted to the customer.
        as("buyer").get().uri(download, url.getPublicId()).exchange().expectStatus().isForbidden();

        // Service-level reads use the customer id that granted assigned to both grants.
        var customerId = customerId("customer");
        assertThat(customerDigitalResourceService.listMyResources(customerId).map(CustomerDigitalResource::getId)
            .collectList().block()).contains(url.getId(), file.getId());
        // resourceName was set to the type name in granted, so the attachment grant reads
        // ATTACHMENT.
        assertThat(customerDigitalResourceService.getMyResource(file.getId(), customerId).block().getResourceName())
            .isEqualTo("ATTACHMENT");
        assertThat(customerDigitalResourceService.getMyResourceByPublicId(url.getPublicId(), customerId).block()
            .getResourceUrl()).isEqualTo("https://files.example/guide.pdf");
        // Asking for the same resource under any other customer id, here the id plus 1, gives
        // nothing.
        assertThat(customerDigitalResourceService.getMyResource(file.getId(), customerId + 1).blockOptional())
            .isEmpty();
    }

    /**
     * Saves an order with a random order code for the user's customer, then saves one item of
     * quantity 1 for the given variant.
     */
    private OrderItem orderItem(String user, Long variant) {
        var order = orderRepository.save(Order.builder().orderCode(UUID.randomUUID().toString())
            .customerId(customerId(user)).build()).block();
        return orderItemRepository.save(OrderItem.builder().orderId(order.getId()).productVariantId(variant)
            .quantity(1).build()).block();
    }

    /**
     * Maps a login name to its customer id, so every helper that calls it with the same user
     * refers to the same customer.
     */
    private Long customerId(String user) {
        return customerService.ensureCustomerByUserId(user).block().getId();
    }

    /**
     * Saves a grant for the customer user on the given order item. The publicId is a random UUID
     * with its hyphens removed, and resourceName is the type name.
     */
    private CustomerDigitalResource granted(OrderItem item, DigitalResource.ResourceType type,
        String attachmentId, String resourceUrl) {
        return customerDigitalResourceRepository.save(CustomerDigitalResource.builder()
            .publicId(UUID.randomUUID().toString().replace("-", "")).customerId(customerId("customer"))
            .orderItemId(item.getId()).orderId(item.getOrderId()).resourceName(type.name()).resourceType(type)
            .attachmentId(attachmentId).resourceUrl(resourceUrl).build()).block();
    }

    /**
     * Logs in with a password equal to the user name, as the test users here are set up.
     */
    private WebTestClient as(String user) {
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth(user, user)).build();
    }

    /**
     * All console requests in this class go through this admin client.
     */
    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("admin", "admin")).build();
    }

    /**
     * Sends a JSON body under the console base path and leaves all status and body checks to the
     * caller.
     */
    private WebTestClient.ResponseSpec send(HttpMethod method, String path, Object body) {
        return admin().method(method).uri(CONSOLE + path).bodyValue(body).exchange();
    }

    /**
     * Creates a published VIRTUAL product with a random title and one Standard edition variant at
     * price 10 with stock 100. It returns that variant's id, read through Number because JSON ids
     * may decode as Integer or Long.
     */
    private Long newVariant() {
        var product = send(HttpMethod.POST, "/products", Map.of("title", "Game " + UUID.randomUUID(),
            "productType", "VIRTUAL", "status", "PUBLISHED", "productVariants", List.of(Map.of(
                "specValues", List.of(Map.of("name", "Edition", "value", "Standard")), "price", 10, "stock", 100,
                "status", "PUBLISHED"))))
            .expectStatus().isCreated().expectBody(Map.class).returnResult().getResponseBody();
        var variants = (List<Map<String, Object>>) product.get("productVariants");
        return ((Number) variants.getFirst().get("id")).longValue();
    }
}
