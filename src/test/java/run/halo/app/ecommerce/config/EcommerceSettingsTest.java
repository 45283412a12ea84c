/*
 * End-to-end tests against a server on a random port for the shop configuration APIs and the shop
 * pages those settings control. Console writes are checked by reading them back and by waiting for
 * the change event. A test configuration records that event into a shared queue. System settings
 * are forced by putting a property source first in the environment, and it is removed after each
 * test.
 */
package run.halo.app.ecommerce.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class EcommerceSettingsTest {

    /**
     * Console path for config groups; the group name is appended.
     */
    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1/ecommerceconfigs/";

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    ConfigurableEnvironment environment;

    /**
     * The same queue bean that ChangeRecorder fills, so the test can wait on events published on
     * other threads.
     */
    @Autowired
    BlockingQueue<EcommerceConfigChangedEvent> changes;

    @AfterEach
    void restoreSystemSettings() {
        // Drops the overrides added by systemSettings so later tests see the normal settings.
        // Removing a name that was never added does nothing.
        environment.getPropertySources().remove("test-system-settings");
    }

    @Test
    void adminWritesAGroupAndTheReconcilerPublishesTheChange() throws InterruptedException {
        // Fails at once if the ConfigMap named ecommerce was not created when the application
        // started.
        assertThat(client.fetch(ConfigMap.class, "ecommerce").block()).isNotNull();

        // The write answers 204 with no body, and the read that follows returns the stored group.
        admin().put().uri(CONSOLE + "notification").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"email\":true}").exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "notification").exchange()
            .expectStatus().isOk().expectBody().json("{\"email\":true}");

        EcommerceConfigChangedEvent event;
        // Events from earlier writes can already be in the queue, so events are skipped until one
        // carries the notification group. Each poll waits up to 5 seconds, and a null result fails
        // the test.
        do {
            event = changes.poll(5, TimeUnit.SECONDS);
            assertThat(event).isNotNull();
        } while (!event.getNewData().containsKey("notification"));
        assertThat(event.getOldData()).doesNotContainKey("notification");
        // The group is held as a JSON string under its own name.
        assertThat(event.getNewData()).containsEntry("notification", "{\"email\":true}");
    }

    @Test
    void adminReadsAndUpdatesTheShopContacts() {
        // With no contacts configured, the group reads back as an empty list, not as a missing
        // field.
        admin().get().uri(CONSOLE + "shop").exchange()
            .expectStatus().isOk().expectBody().json("{\"contacts\":[]}");

        var contacts = "{\"contacts\":[{\"label\":\"Mail\",\"type\":\"LINK\",\"linkUrl\":\"mailto:shop@example.com\"}]}";
        admin().put().uri(CONSOLE + "shop").contentType(MediaType.APPLICATION_JSON).bodyValue(contacts)
            .exchange().expectStatus().isOk().expectBody().json(contacts);
        admin().get().uri(CONSOLE + "shop").exchange().expectBody().json(contacts);

        // A contact with a type but no label or link is refused with 400.
        admin().put().uri(CONSOLE + "shop").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"contacts\":[{\"type\":\"PHONE\"}]}")
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void signedInCustomerReadsTheShopContactsAndAnonymousIsRefused() {
        var uri = "/apis/uc.api.ecommerce.halo.run/v1alpha1/ecommerceconfigs/shop";
        // A signed-in customer may read the shop group through the uc path. Without credentials
        // the request gets 401, and the same customer gets 403 on the console path.
        webClient.get().uri(uri).headers(headers -> headers.setBasicAuth("customer", "customer"))
            .exchange().expectStatus().isOk().expectBody().jsonPath("$.contacts").isArray();
        webClient.get().uri(uri).exchange().expectStatus().isUnauthorized();
        webClient.get().uri(CONSOLE + "shop").headers(headers -> headers.setBasicAuth("customer", "customer"))
            .exchange().expectStatus().isForbidden();
    }

    @Test
    void paymentsPageShowsTheOrderCodeUnlessTheShopIsDisabled() {
        // The payments page renders the order code taken from the path.
        webClient.get().uri("/shop/order/ORDER-42/payments").exchange()
            .expectStatus().isOk().expectBody(String.class).value(html -> assertThat(html).contains("ORDER-42"));

        // With the shop disabled, the same page answers 404.
        systemSettings(Map.of("halo.system.shop.disabled", true));
        webClient.get().uri("/shop/order/ORDER-42/payments").exchange().expectStatus().isNotFound();
    }

    @Test
    void privateSiteRefusesAnonymousVisitors() {
        // When login is required for the whole site, an anonymous visitor gets 401 and a signed-in
        // customer still gets the page.
        systemSettings(Map.of("halo.system.basic.login-required-for-access", true));
        webClient.get().uri("/shop/order/ORDER-42/payments").exchange().expectStatus().isUnauthorized();
        webClient.get().uri("/shop/order/ORDER-42/payments")
            .headers(headers -> headers.setBasicAuth("customer", "customer"))
            .exchange().expectStatus().isOk();
    }

    private WebTestClient admin() {
        // Copies the client with admin basic auth so each request is made as the administrator.
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("admin", "admin")).build();
    }

    private void systemSettings(Map<String, Object> settings) {
        // addFirst gives these values priority over every other property source until
        // restoreSystemSettings removes them.
        environment.getPropertySources().addFirst(new MapPropertySource("test-system-settings", settings));
    }

    @TestConfiguration
    static class ChangeRecorder {

        @Bean
        BlockingQueue<EcommerceConfigChangedEvent> changes() {
            return new LinkedBlockingQueue<>();
        }

        /**
         * Calling changes() goes through the configuration class proxy, since proxyBeanMethods
         * defaults to true, so the event lands in the same queue bean the test autowires.
         */
        @EventListener
        void onChange(EcommerceConfigChangedEvent event) {
            changes().add(event);
        }
    }
}
