package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;

/**
 * Service for the products in the console.
 */
public interface ProductConsoleService {

    /**
     * Page the products that match the query.
     *
     * @param query the filters
     * @param pageable the page and sort
     * @return a page of products
     */
    Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable);

    /**
     * Get a product with all its variants, images and content.
     *
     * @param id the product id
     * @return the product
     */
    Mono<ProductResponse> getById(Long id);

    /**
     * Query criteria for product listing in the console.
     *
     * @param keyword the keyword to search in titles
     * @param categoryId the category, with its descendants
     * @param status the product status
     */
    record ProductConsoleQuery(@Size(max = 100) String keyword,
                               Long categoryId,
                               Product.ProductStatus status) {

        /**
         * Adds the console's query parameters to the API docs: the storefront's keyword and
         * categoryId, then status.
         */
        public static void buildParameters(Builder builder) {
            // Shared with the storefront so both listings document keyword and categoryId the same
            // way.
            ProductUcService.ProductUcQuery.buildParameters(builder);
            // Only the console filters by status; the storefront query is always fixed to
            // published products.
            builder.parameter(parameterBuilder()
                .name("status")
                .in(ParameterIn.QUERY)
                .description("The status of the products.")
                .implementation(Product.ProductStatus.class)
            );
        }
    }
}
