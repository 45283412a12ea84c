/*
 * Builds the R2DBC custom conversions that map JSON-backed entity fields, payment providers and
 * Instant values to columns of the connected database. The dialect is resolved from the injected
 * connection factory once, in the constructor. The bean combines the dialect's converters with the
 * standard store converters as store conversions, then adds a custom converter list chosen by the
 * database name the driver reports. PostgreSQL gets converters that work with the driver's Json
 * type, every other database gets the H2-named string converters, and MariaDB also gets the
 * Instant converters.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.convert.CustomConversions;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;
import org.springframework.data.r2dbc.dialect.R2dbcDialect;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

@Configuration
class EcommerceR2dbcConfiguration {

    private final ConnectionFactory connectionFactory;

    private final R2dbcDialect dialect;

    EcommerceR2dbcConfiguration(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        // Resolved once here because both the store converters and the simple type holder used by
        // the bean come from the dialect.
        this.dialect = DialectResolver.getDialect(connectionFactory);
    }

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions() {
        // Copied into a new list so the store converters can be appended without touching the
        // dialect's own collection.
        List<Object> converters = new ArrayList<>(dialect.getConverters());
        converters.addAll(R2dbcCustomConversions.STORE_CONVERTERS);
        // The second argument holds the entity-specific converters picked by getCustomConverters
        // for the reported database.
        return new R2dbcCustomConversions(
            CustomConversions.StoreConversions.of(dialect.getSimpleTypeHolder(), converters),
            getCustomConverters()
        );
    }

    private List<Object> getCustomConverters() {
        // The name comes from the connection factory metadata and is compared ignoring case, so
        // "PostgreSQL" and "postgresql" select the same branch.
        var databaseName = connectionFactory.getMetadata().getName();
        if (databaseName.equalsIgnoreCase("postgresql")) {
            // Seventeen converters: a reading and writing pair for each of the three JsonColumn
            // types, pairs for five payload types, and one reading converter for PaymentProvider.
            // The generic column converters are abstract, so each is an anonymous subclass. That
            // subclass keeps its concrete type arguments in its class signature, which is where
            // Spring resolves the source and target types a converter handles.
            return List.of(
                new PostgresJsonColumnReadingConverter<List<ProductVariant.SpecValue>,
                    SpecValues>(SpecValues.class) {},
                new PostgresJsonColumnWritingConverter<SpecValues>() {},
                new PostgresJsonColumnReadingConverter<List<Product.SpecDefinition>,
                    SpecDefinitions>(SpecDefinitions.class) {},
                new PostgresJsonColumnWritingConverter<SpecDefinitions>() {},
                new PostgresJsonColumnReadingConverter<VirtualDeliveryConfigData,
                    VirtualDeliveryConfigColumn>(VirtualDeliveryConfigColumn.class) {},
                new PostgresJsonColumnWritingConverter<VirtualDeliveryConfigColumn>() {},
                // serialize OrderShippingAddress to JSON
                OrderShippingAddressConverters.PostgreSQLWritingConverter.INSTANCE,
                // deserialize OrderShippingAddress from JSON
                OrderShippingAddressConverters.PostgreSQLReadingConverter.INSTANCE,
                // deserialize ProductVariantSnapshot from JSON
                ProductVariantSnapshotConverters.PostgreSQLReadingConverter.INSTANCE,
                // serialize ProductVariantSnapshot to JSON
                ProductVariantSnapshotConverters.PostgreSQLWritingConverter.INSTANCE,
                // deserialize FulfillmentPayload from JSON
                FulfillmentPayloadConverters.PostgreSQLReadingConverter.INSTANCE,
                // serialize FulfillmentPayload to JSON
                FulfillmentPayloadConverters.PostgreSQLWritingConverter.INSTANCE,
                // deserialize FulfillmentMethodConfig from JSON
                FulfillmentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                // serialize FulfillmentMethodConfig to JSON
                FulfillmentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                // deserialize PaymentMethodConfig from JSON
                PaymentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                // serialize PaymentMethodConfig to JSON
                PaymentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                // deserialize PaymentProvider from String
                PaymentProviderConverters.Reading.INSTANCE
            );
        }
        // A mutable ArrayList rather than the immutable List.of result, because MariaDB appends
        // two more converters below; every other database, H2 included, stops at these seventeen
        // string-based converters.
        List<Object> converters = new ArrayList<>(List.of(
            new JsonColumnReadingConverter<List<ProductVariant.SpecValue>,
                SpecValues>(SpecValues.class) {},
            new JsonColumnWritingConverter<SpecValues>() {},
            new JsonColumnReadingConverter<List<Product.SpecDefinition>,
                SpecDefinitions>(SpecDefinitions.class) {},
            new JsonColumnWritingConverter<SpecDefinitions>() {},
            new JsonColumnReadingConverter<VirtualDeliveryConfigData,
                VirtualDeliveryConfigColumn>(VirtualDeliveryConfigColumn.class) {},
            new JsonColumnWritingConverter<VirtualDeliveryConfigColumn>() {},

            // serialize OrderShippingAddress to JSON
            OrderShippingAddressConverters.H2WritingConverter.INSTANCE,
            // deserialize OrderShippingAddress from JSON
            OrderShippingAddressConverters.H2ReadingConverter.INSTANCE,
            // deserialize ProductVariantSnapshot from JSON
            ProductVariantSnapshotConverters.H2ReadingConverter.INSTANCE,
            // serialize ProductVariantSnapshot to JSON
            ProductVariantSnapshotConverters.H2WritingConverter.INSTANCE,
            // deserialize FulfillmentPayload from JSON
            FulfillmentPayloadConverters.H2ReadingConverter.INSTANCE,
            // serialize FulfillmentPayload to JSON
            FulfillmentPayloadConverters.H2WritingConverter.INSTANCE,
            // deserialize FulfillmentMethodConfig from JSON
            FulfillmentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            // serialize FulfillmentMethodConfig to JSON
            FulfillmentMethodConfigConverters.H2WritingConverter.INSTANCE,
            // deserialize PaymentMethodConfig from JSON
            PaymentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            // serialize PaymentMethodConfig to JSON
            PaymentMethodConfigConverters.H2WritingConverter.INSTANCE,
            // deserialize PaymentProvider from String
            PaymentProviderConverters.Reading.INSTANCE
        ));
        // Example: a driver reporting "MariaDB" gets these seventeen plus the Instant reading and
        // writing converters, nineteen in all.
        if (databaseName.equalsIgnoreCase("mariadb")) {
            converters.add(InstantConverters.MariaDBReadingConverter.INSTANCE);
            converters.add(InstantConverters.MariaDBWritingConverter.INSTANCE);
        }
        return converters;
    }
}
