/*
 * Stores the variant snapshot of an order item as JSON and reads it back, including its list of
 * spec values. For PostgreSQL the text is wrapped in the driver's Json type, and for H2 it stays a
 * plain string. ConverterHelper does the encoding in every direction.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.OrderItem;

enum ProductVariantSnapshotConverters {
    /**
     * An empty constant list leaves this enum as a grouping only; the converters are the single
     * INSTANCE of each nested enum.
     */
    ;

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, OrderItem.ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public OrderItem.ProductVariantSnapshot convert(Json source) {
            // The Json value is unwrapped to text with asString before ConverterHelper parses it
            // into the snapshot class.
            return ConverterHelper.convertFromJson(source.asString(), OrderItem.ProductVariantSnapshot.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<OrderItem.ProductVariantSnapshot, Json> {
        INSTANCE;

        @Override
        public Json convert(OrderItem.ProductVariantSnapshot source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, OrderItem.ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public OrderItem.ProductVariantSnapshot convert(String source) {
            return ConverterHelper.convertFromJson(source, OrderItem.ProductVariantSnapshot.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<OrderItem.ProductVariantSnapshot, String> {
        INSTANCE;

        @Override
        public String convert(OrderItem.ProductVariantSnapshot source) {
            return ConverterHelper.convertToJson(source);
        }
    }
}
