/*
 * Reading converter for PostgreSQL that turns a driver Json value into a JsonColumn subtype. It
 * creates the column through its public no-argument constructor, parses the value's text with the
 * column's TypeReference and sets the result as the column's data. Reflection failures are
 * rethrown unchecked.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import java.lang.reflect.InvocationTargetException;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
abstract class PostgresJsonColumnReadingConverter<D, T extends JsonColumn<D>>
    implements Converter<Json, T> {

    private final Class<T> type;

    PostgresJsonColumnReadingConverter(Class<T> type) {
        this.type = type;
    }


    @Override
    public T convert(Json source) {
        try {
            T column = type.getConstructor().newInstance();
            D data = ConverterHelper.convertFromJson(source.asString(), column.getType());
            column.setData(data);
            return column;
        } catch (InstantiationException
                 | IllegalAccessException
                 | InvocationTargetException
                 | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
