package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;

/**
 * Service for product categories.
 */
public interface ProductCategoryService {

    /**
     * Create a category.
     *
     * @param request the category to create
     * @return the created category
     */
    Mono<ProductCategoryResponse> create(ProductCategoryRequest request);

    /**
     * Update a category.
     *
     * @param id the category id
     * @param request the new values of the category
     * @return the updated category
     */
    Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request);

    /**
     * Delete a category that has no children.
     *
     * @param id the category id
     * @return empty Mono
     */
    Mono<Void> delete(Long id);

    /**
     * Get a category.
     *
     * @param id the category id
     * @return the category, empty if not found
     */
    Mono<ProductCategoryResponse> getById(Long id);

    /**
     * List all categories flat.
     *
     * @return every category
     */
    Flux<ProductCategoryResponse> listAll();

    /**
     * List the root categories, each with its children.
     *
     * @return the category tree
     */
    Flux<ProductCategoryResponse> listTree();

    /**
     * Get the ids of every category under a category.
     *
     * @param parentId the category id
     * @return the ids of its descendants
     */
    Flux<Long> getDescendantCategoryIds(Long parentId);
}
