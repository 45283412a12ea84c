/*
 * Manages a tree of product categories stored as rows that point to their parent through parentId,
 * where a null parentId marks a root. Writes validate before saving: the slug must not be used by
 * another category, a given parent must exist, and on update the new parent may be neither the
 * category itself nor one of its descendants. listTree reads every row once and links the child
 * lists in memory. getDescendantCategoryIds walks down one level at a time, with one query per
 * level. Deletion is refused while direct children exist, and a database integrity error during
 * delete becomes DeleteConstraintException.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.CategoryHasChildrenException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Product Category Service Implementation.
 */
@Service
@RequiredArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    private final ProductCategoryRepository categoryRepository;

    /**
     * Used only by findIdByParentIds, for a query that projects just the id column.
     */
    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<ProductCategoryResponse> create(ProductCategoryRequest request) {
        // Checks run in order, slug first and then parent, and any error stops the chain before a
        // row is built. A null excludeId means any existing category with this slug counts as a
        // clash.
        return validateSlugUniqueness(request.getSlug(), null)
            .then(validateParentExists(request.getParentId()))
            .then(Mono.defer(() -> {
                ProductCategory category = ProductCategory.builder()
                        .name(request.getName())
                        .slug(request.getSlug())
                        .image(request.getImage())
                        .description(request.getDescription())
                        .parentId(request.getParentId())
                        .createdAt(Instant.now())
                        .updatedAt(Instant.now())
                        .build();

                return categoryRepository.save(category);
            }))
            .map(this::toResponse);
    }

    @Override
    public Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request) {
        return categoryRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.category.notFound", new Object[]{id}, "Category not found")))
            .flatMap(existing -> {
                // Direct self-parenting is caught here because checkCircularReference only
                // compares the category id with the ancestors of the chosen parent, never with the
                // parent id itself.
                if (id.equals(request.getParentId())) {
                    return Mono.error(() -> new BadRequestException("problemDetail.ecommerce.category.cannotSetSelfAsParent", null, "Cannot set self as parent"));
                }
                // Passing this category's own id lets it keep its current slug, and the circular
                // check runs only after slug and parent have passed.
                return validateSlugUniqueness(request.getSlug(), id)
                    .then(validateParentExists(request.getParentId()))
                    .then(checkCircularReference(id, request.getParentId()))
                    .thenReturn(existing);
            })
            .map(existing -> {
                // Every field is replaced from the request, so a null in the request clears that
                // field; a null parentId turns the category into a root.
                existing.setName(request.getName());
                existing.setSlug(request.getSlug());
                existing.setImage(request.getImage());
                existing.setDescription(request.getDescription());
                existing.setParentId(request.getParentId());
                existing.setUpdatedAt(Instant.now());
                return existing;
            })
            .flatMap(categoryRepository::save)
            .map(this::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // A true result from existsByParentId is filtered out, leaving an empty Mono that
        // switchIfEmpty turns into CategoryHasChildrenException, so only false reaches deleteById.
        // A DataIntegrityViolationException raised during the delete is reported as
        // DeleteConstraintException.
        return categoryRepository.existsByParentId(id)
            .filter(has -> !has)
            .switchIfEmpty(Mono.error(CategoryHasChildrenException::new))
            .then(categoryRepository.deleteById(id))
            .onErrorMap(DataIntegrityViolationException.class, e -> new DeleteConstraintException());
    }

    @Override
    public Mono<ProductCategoryResponse> getById(Long id) {
        // Completes empty when no category has this id; unlike update, no NotFoundException is
        // raised.
        return categoryRepository.findById(id)
            .map(this::toResponse);
    }

    @Override
    public Flux<ProductCategoryResponse> listAll() {
        // Flat list with no nesting: every response keeps the empty children list that toResponse
        // sets.
        return categoryRepository.findAll()
                .map(this::toResponse);
    }

    @Override
    public Flux<ProductCategoryResponse> listTree() {
        return categoryRepository.findAll()
            .collectList()
            .flatMapMany(categories -> {
                Map<Long, ProductCategoryResponse> responseMap = new HashMap<>();
                Map<Long, List<ProductCategoryResponse>> childrenMap = new HashMap<>();

                // First pass: one response per category, and each response is also appended to its
                // parent's list in childrenMap, in the order findAll returned the rows.
                for (ProductCategory category : categories) {
                    ProductCategoryResponse response = toResponse(category);
                    responseMap.put(category.getId(), response);

                    if (category.getParentId() != null) {
                        childrenMap.computeIfAbsent(category.getParentId(), k -> new ArrayList<>())
                            .add(response);
                    }
                }

                // Second pass: attaching these shared lists links every level at once. With root
                // A, B under A and C under B, A gets [B] and B gets [C], so C is reached as the
                // first child of A's first child.
                for (Map.Entry<Long, List<ProductCategoryResponse>> entry : childrenMap.entrySet()) {
                    // A category whose parentId matches no loaded row gets no parent here, and
                    // since it is not a root either, it is left out of the result.
                    ProductCategoryResponse parent = responseMap.get(entry.getKey());
                    if (parent != null) {
                        parent.setChildren(entry.getValue());
                    }
                }

                // Only roots are emitted, in HashMap iteration order; each check scans the full
                // categories list to find the row for that response.
                return Flux.fromIterable(responseMap.values())
                    .filter(response -> {
                        Long categoryId = response.getId();
                        ProductCategory category = categories.stream()
                            .filter(c -> c.getId().equals(categoryId))
                            .findFirst()
                            .orElse(null);
                        return category != null && category.getParentId() == null;
                    });
            });
    }

    @Override
    public Flux<Long> getDescendantCategoryIds(Long parentId) {
        // Breadth-first: the first query returns the direct children, and expand feeds each
        // non-empty level back in as the next parents. With 1 → {2, 3} and 2 → {4}, the levels are
        // [2, 3], then [4], then an empty list that the filter drops, which ends the walk. The
        // result is 2, 3, 4, and parentId itself is not included.
        return findIdByParentIds(Set.of(parentId))
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .expand(ids -> findIdByParentIds(ids).collectList()
                .filter(Predicate.not(Collection::isEmpty)))
            .flatMapIterable(Function.identity());
    }

    private Flux<Long> findIdByParentIds(@Nullable Collection<Long> parentIds) {
        // A null or empty collection returns nothing, so no query is built with an empty IN list.
        if (CollectionUtils.isEmpty(parentIds)) {
            return Flux.empty();
        }
        // Selects only the id column and reads each row as a Long.
        return entityTemplate.select(ProductCategory.class)
            .as(Long.class)
            .matching(Query.query(Criteria.where("parentId").in(parentIds)).columns("id"))
            .all();
    }

    private Mono<Void> validateParentExists(Long parentId) {
        // A null parent means the category is a root, which needs no lookup.
        if (parentId == null) {
            return Mono.empty();
        }
        return categoryRepository.existsById(parentId)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(() -> new NotFoundException("problemDetail.ecommerce.category.parentNotFound", new Object[]{parentId}, "Parent category not found"));
                }
                return Mono.empty();
            });
    }

    /**
     * Walks up from the proposed parent with one findById per level and fails if any ancestor of
     * that parent is the category being updated. For example, with 3 under 2 and 2 under 1, moving
     * 1 under 3 reads 3 (parent 2), then 2 (parent 1), which equals 1 and errors. The walk ends
     * without error at a root or at a parent id with no row.
     */
    private Mono<Void> checkCircularReference(Long categoryId, Long parentId) {
        if (parentId == null) {
            return Mono.empty();
        }

        return categoryRepository.findById(parentId)
            .flatMap(parent -> {
                if (parent.getParentId() == null) {
                    return Mono.empty();
                }
                if (parent.getParentId().equals(categoryId)) {
                    return Mono.error(() -> new BadRequestException("problemDetail.ecommerce.category.circularReference", null, "Cannot form circular reference"));
                }
                return checkCircularReference(categoryId, parent.getParentId());
            });
    }

    private Mono<Void> validateSlugUniqueness(String slug, Long excludeId) {
        // A clash is any other category with this slug; a match whose id equals excludeId is
        // ignored. then() drops the value, so only completion or the error remains.
        return categoryRepository.findBySlug(slug)
            .flatMap(existing -> {
                if (existing.getId().equals(excludeId)) {
                    return Mono.empty();
                }
                return Mono.error(() -> new BadRequestException("problemDetail.ecommerce.category.slugExists", new Object[]{slug}, "Category slug already exists"));
            })
            .then();
    }

    private ProductCategoryResponse toResponse(ProductCategory category) {
        ProductCategoryResponse response = new ProductCategoryResponse();
        response.setId(category.getId());
        response.setName(category.getName());
        response.setImage(category.getImage());
        response.setSlug(category.getSlug());
        response.setDescription(category.getDescription());
        response.setParentId(category.getParentId());
        response.setCreatedAt(category.getCreatedAt());
        response.setUpdatedAt(category.getUpdatedAt());
        // Every response starts with an empty, mutable children list, so leaves carry an empty
        // list rather than null, and listTree can replace it.
        response.setChildren(new ArrayList<>());
        return response;
    }
}
