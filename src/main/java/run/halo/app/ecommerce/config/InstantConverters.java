/*
 * Maps Instant to and from the zone-less LocalDateTime the MariaDB driver handles. Both directions
 * are fixed to UTC, whatever the JVM zone.
 */
package run.halo.app.ecommerce.config;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

/**
 * MariaDB keeps a DATETIME without a zone: instants are stored in UTC.
 */
enum InstantConverters {
    ;

    @ReadingConverter
    enum MariaDBReadingConverter implements Converter<LocalDateTime, Instant> {
        INSTANCE;

        @Override
        public Instant convert(LocalDateTime source) {
            return source.toInstant(ZoneOffset.UTC);
        }
    }

    @WritingConverter
    enum MariaDBWritingConverter implements Converter<Instant, LocalDateTime> {
        INSTANCE;

        @Override
        public LocalDateTime convert(Instant source) {
            // An instant at 08:00Z is written as wall time 08:00, and the reading converter turns
            // 08:00 back into 08:00Z, so a round trip keeps the value.
            return LocalDateTime.ofInstant(source, ZoneOffset.UTC);
        }
    }
}
