package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;

/**
 * Service for the products of the storefront.
 */
public interface ProductUcService {

    /**
     * Page the published products that match the query.
     *
     * @param query the filters
     * @param pageable the page and sort
     * @return a page of products
     */
    Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable);

    /**
     * Query criteria for product listing in the storefront.
     *
     * @param keyword the keyword to search in titles
     * @param categoryId the category, with its descendants
     */
    record ProductUcQuery(@Size(max = 100) String keyword, Long categoryId) {

        /**
         * Documents the storefront query parameters on an API operation; the console query reuses
         * this, so a change here shows up in both.
         */
        public static void buildParameters(Builder builder) {
            // Matched as a case-insensitive substring of the product title.
            builder.parameter(parameterBuilder()
                .name("keyword")
                .in(ParameterIn.QUERY)
                .description("The keyword to search in product titles.")
                .implementation(String.class)
            );
            // The category itself and all of its descendants are matched.
            builder.parameter(parameterBuilder()
                .name("categoryId")
                .in(ParameterIn.QUERY)
                .description("The category of the products, with its descendants.")
                .implementation(Long.class)
            );
        }
    }
}
