/*
 * Writing converter for PostgreSQL that wraps the JSON text of a JsonColumn's data in the driver's
 * Json type; a null column or null data writes null.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import java.util.Optional;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
abstract class PostgresJsonColumnWritingConverter<T extends JsonColumn<?>>
    implements Converter<T, Json> {
    @Override
    public Json convert(T source) {
        return Optional.ofNullable(source)
            .map(JsonColumn::getData)
            .map(ConverterHelper::convertToJson)
            .map(Json::of)
            .orElse(null);
    }
}
