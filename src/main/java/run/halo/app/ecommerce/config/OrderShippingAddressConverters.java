/*
 * Converters that store an order's shipping address as JSON. PostgreSQL reads and writes it
 * through the driver's Json type, and H2 as a plain string. Each conversion calls ConverterHelper,
 * so the encoded text is the same on both databases, and a read gives back a full
 * OrderShippingAddress object.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.Order;

enum OrderShippingAddressConverters {
    /**
     * An enum with no constants, used only as a namespace; each nested enum exposes a single
     * stateless converter as INSTANCE.
     */
    ;

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, Order.OrderShippingAddress> {
        INSTANCE;

        @Override
        public Order.OrderShippingAddress convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), Order.OrderShippingAddress.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<Order.OrderShippingAddress, Json> {
        INSTANCE;

        @Override
        public Json convert(Order.OrderShippingAddress source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, Order.OrderShippingAddress> {
        INSTANCE;

        @Override
        public Order.OrderShippingAddress convert(String source) {
            return ConverterHelper.convertFromJson(source, Order.OrderShippingAddress.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<Order.OrderShippingAddress, String> {
        INSTANCE;

        @Override
        public String convert(Order.OrderShippingAddress source) {
            return ConverterHelper.convertToJson(source);
        }
    }
}
