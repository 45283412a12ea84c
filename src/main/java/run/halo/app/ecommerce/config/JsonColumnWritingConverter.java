/*
 * Writing converter that stores a JsonColumn as the JSON text of its data, or as null when that
 * data is null.
 */
package run.halo.app.ecommerce.config;

import java.util.Optional;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
abstract class JsonColumnWritingConverter<T extends JsonColumn<?>>
    implements Converter<T, String> {
    @Override
    public String convert(T source) {
        return Optional.ofNullable(source.getData())
            .map(ConverterHelper::convertToJson)
            .orElse(null);
    }
}
