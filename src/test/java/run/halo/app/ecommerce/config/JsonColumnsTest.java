/*
 * Round-trip tests for entity fields stored as JSON columns. Each test inserts entities through
 * R2dbcEntityTemplate, selects them again by id, and compares the nested values with the
 * originals. Ids from earlier inserts supply the parent ids that later rows point to.
 */
package run.halo.app.ecommerce.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.ResourceDeliveryConfig;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class JsonColumnsTest {

    @Autowired
    R2dbcEntityTemplate template;

    @Test
    void productSpecsReadBack() {
        // The product is inserted first because the variant needs its generated id.
        var product = saved(Product.builder().title("Shirt")
            .specDefinition(SpecDefinitions.create(List.of(
                new Product.SpecDefinition("Color", List.of("Red", "Blue")))))
            .build());
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setSpecValues(SpecValues.create(List.of(new ProductVariant.SpecValue("Color", "Red"))));

        assertThat(reread(Product.class, product.getId()).getSpecDefinition().getData())
            .containsExactly(new Product.SpecDefinition("Color", List.of("Red", "Blue")));
        // The variant is inserted only here, inside the assertion, and then read back by its new
        // id.
        assertThat(reread(ProductVariant.class, saved(variant).getId()).getSpecValues().getData())
            .containsExactly(new ProductVariant.SpecValue("Color", "Red"));
    }

    @Test
    void orderAddressAndVariantSnapshotReadBack() {
        // The order needs a customer id, so a customer row is inserted first.
        var customer = saved(Customer.builder().userId("json-columns").build());
        var address = Order.OrderShippingAddress.builder()
            .firstName("Ada").city("Hangzhou").cityCode("330100").streetAddress("1 West Lake Road").build();
        var order = saved(Order.builder().orderCode("JSON-1").customerId(customer.getId())
            .shippingAddress(address).build());
        var snapshot = OrderItem.ProductVariantSnapshot.builder()
            .skuCode("SKU-1").shippingRequired(true).weightG(250)
            .specValues(List.of(new ProductVariant.SpecValue("Size", "M"))).build();
        var item = saved(OrderItem.builder().orderId(order.getId()).quantity(1)
            .productVariantSnapshot(snapshot).build());

        // The whole address and snapshot objects are compared by equals, so every field written,
        // including the nested spec list, must come back.
        assertThat(reread(Order.class, order.getId()).getShippingAddress()).isEqualTo(address);
        assertThat(reread(OrderItem.class, item.getId()).getProductVariantSnapshot()).isEqualTo(snapshot);
    }

    @Test
    void paymentMethodConfigReadsBack() {
        // The settings map is stored inside the config and must come back with the same keys and
        // values. The provider enum column is checked next to it.
        var config = PaymentMethodConfig.builder()
            .settings(Map.of("apiKey", "sk_test", "webhookSecret", "whsec")).build();
        var method = saved(PaymentMethod.builder().name("Stripe").provider(PaymentProvider.STRIPE)
            .config(config).build());

        var read = reread(PaymentMethod.class, method.getId());
        assertThat(read.getConfig()).isEqualTo(config);
        assertThat(read.getProvider()).isEqualTo(PaymentProvider.STRIPE);
    }

    @Test
    void virtualDeliveryConfigsReadBackAsTheirKind() {
        var variant = new ProductVariant();
        // Both delivery configs hang off this one variant.
        variant.setProductId(saved(Product.builder().title("E-book").build()).getId());
        var variantId = saved(variant).getId();
        var cdk = CdkDeliveryConfig.builder().generator(CdkDeliveryConfig.CdkGenerator.REMOTE)
            .remoteServerConfig(new CdkDeliveryConfig.RemoteServerConfig("http://localhost/cdks", "token"))
            .replenishmentConfig(new CdkDeliveryConfig.ReplenishmentConfig(true, 5, 10, null, "POST", null))
            .build();
        var resource = ResourceDeliveryConfig.builder().deliveryMessage("Thanks").build();

        // The same column type holds a CDK config and a resource config.
        var cdkConfig = saved(VirtualDeliveryConfig.builder().productVariantId(variantId)
            .deliveryType(VirtualDeliveryConfig.DeliveryType.CDK)
            .config(VirtualDeliveryConfigColumn.create(cdk)).build());
        var resourceConfig = saved(VirtualDeliveryConfig.builder().productVariantId(variantId)
            .deliveryType(VirtualDeliveryConfig.DeliveryType.RESOURCE)
            .config(VirtualDeliveryConfigColumn.create(resource)).build());

        // Each read result is compared by equals with the object written, which fails unless it
        // comes back as the kind it was stored as, with nested records intact.
        assertThat(reread(VirtualDeliveryConfig.class, cdkConfig.getId()).getConfig().getData()).isEqualTo(cdk);
        assertThat(reread(VirtualDeliveryConfig.class, resourceConfig.getId()).getConfig().getData()).isEqualTo(resource);
    }

    private <T> T saved(T entity) {
        // Blocks on the insert and returns the entity carrying its generated id.
        return template.insert(entity).block();
    }

    private <T> T reread(Class<T> type, Long id) {
        // Selects the single row whose id column matches and blocks for it.
        return template.selectOne(Query.query(Criteria.where("id").is(id)), type).block();
    }
}
