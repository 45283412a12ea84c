package run.halo.app.ecommerce.config;

import tools.jackson.core.type.TypeReference;

/**
 * Json column for R2DBC.
 *
 * @param <T> the data type of the column
 */
public interface JsonColumn<T> {
    T getData();

    void setData(T data);

    /**
     * Gives the full generic target type for parsing, which a plain Class cannot carry.
     */
    TypeReference<T> getType();
}
