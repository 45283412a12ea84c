/*
 * Reading and writing converters that map FulfillmentMethodConfig to a JSON column. PostgreSQL
 * values arrive wrapped in the driver's Json type, while H2 values are plain strings. Both paths
 * hand the actual JSON work to ConverterHelper.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;

enum FulfillmentPayloadConverters {
    /**
     * With no constants of its own, the outer enum only holds the nested single-instance
     * converters.
     */
    ;

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(Json source) {
            // asString unwraps the PostgreSQL value to text before it is parsed into the config
            // type.
            return ConverterHelper.convertFromJson(source.asString(), FulfillmentMethodConfig.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<FulfillmentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(FulfillmentMethodConfig source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, FulfillmentMethodConfig.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<FulfillmentMethodConfig, String> {
        INSTANCE;

        @Override
        public String convert(FulfillmentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }
}
