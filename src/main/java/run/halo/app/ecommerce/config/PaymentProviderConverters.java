/*
 * Holds the reading converter that maps a stored string to a PaymentProvider.
 */
package run.halo.app.ecommerce.config;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

import run.halo.app.ecommerce.entity.PaymentProvider;

enum PaymentProviderConverters {
    ;

    @ReadingConverter
    enum Reading implements Converter<String, PaymentProvider> {
        INSTANCE;

        @Override
        public PaymentProvider convert(String source) {
            // Null and empty input read as null without calling valueOf.
            if (source == null || source.isEmpty()) {
                return null;
            }
            try {
                // Any name that valueOf rejects with IllegalArgumentException reads as null
                // instead of failing the conversion.
                return PaymentProvider.valueOf(source);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
