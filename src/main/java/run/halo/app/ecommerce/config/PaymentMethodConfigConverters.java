/*
 * Turns a PaymentMethodConfig into a JSON column value and back again. The PostgreSQL converters
 * wrap or unwrap the driver's Json type, and the H2 converters use the JSON string directly. All
 * of them rely on ConverterHelper, so the settings map is encoded the same way for either
 * database.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;

enum PaymentMethodConfigConverters {
    /**
     * Having no constants, the outer enum cannot be instantiated and serves only to group its
     * nested converters.
     */
    ;

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), PaymentMethodConfig.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<PaymentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(PaymentMethodConfig source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, PaymentMethodConfig.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<PaymentMethodConfig, String> {
        INSTANCE;

        @Override
        public String convert(PaymentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }
}
