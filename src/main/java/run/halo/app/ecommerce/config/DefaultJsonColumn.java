package run.halo.app.ecommerce.config;

import tools.jackson.core.type.TypeReference;

/**
 * A column that holds its data as JSON.
 *
 * @param <T> the data type of the column
 */
public abstract class DefaultJsonColumn<T> implements JsonColumn<T> {

    /**
     * The type reference keeps the full generic type T, which erasure would lose, so the JSON can
     * be read back into it.
     */
    private final TypeReference<T> type;

    private T data;

    /**
     * Subclasses pass the type, usually as an anonymous TypeReference subclass, so that T is
     * captured.
     */
    protected DefaultJsonColumn(TypeReference<T> type) {
        this.type = type;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public TypeReference<T> getType() {
        return type;
    }
}
