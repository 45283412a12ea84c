/*
 * Reading converter that turns a string column into a JsonColumn subtype. It creates the column
 * through its public no-argument constructor, parses the text with the column's own TypeReference
 * and stores the result as the column's data. Null or blank text yields a column with null data,
 * and reflection failures are rethrown unchecked.
 */
package run.halo.app.ecommerce.config;

import java.lang.reflect.InvocationTargetException;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
abstract class JsonColumnReadingConverter<D, T extends JsonColumn<D>>
    implements Converter<String, T> {

    private final Class<T> type;

    JsonColumnReadingConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public T convert(String source) {

        try {
            T column = type.getConstructor().newInstance();
            D data = ConverterHelper.convertFromJson(source, column.getType());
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
