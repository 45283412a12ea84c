/*
 * Serves product paging and lookup for both the console and the storefront. Both query entries
 * feed one private query that builds R2DBC criteria from keyword, category and status. The
 * storefront entry pins the status to published, while the console entry passes its own status,
 * which may be null. A category filter is widened through the category service to that category
 * and all its descendants. Single lookups load variants, images and description in parallel and
 * assemble them into one response.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ProductServiceImpl implements ProductConsoleService, ProductUcService {

    private final R2dbcEntityTemplate entityTemplate;

    private final ProductRepository productRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductImageRepository imageRepository;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductCategoryService productCategoryService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable) {
        // A null status from the console adds no status criterion, so products of every status
        // match.
        return query(query.keyword(), query.categoryId(), query.status(), pageable);
    }

    @Override
    public Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable) {
        return query(query.keyword(), query.categoryId(), Product.ProductStatus.PUBLISHED, pageable);
    }

    @Override
    public Mono<ProductResponse> getById(Long id) {
        // Unknown ids fail with NotFoundException. The description is wrapped in Optional because
        // zip completes empty when any source is empty, and a product without a description would
        // then vanish from the result.
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found")))
            .flatMap(product -> Mono.zip(
                productVariantRepository.findByProductId(id).collectList(),
                imageRepository.findByProductIdOrderBySortOrderAsc(id).collectList(),
                descriptionRepository.findByProductId(id).map(Optional::of).defaultIfEmpty(Optional.empty())
            ).map(t3 -> ProductResponse.mapProduct(product, t3.getT3().orElse(null), t3.getT2(), t3.getT1())));
    }

    private Mono<Page<ProductResponse>> query(String keyword, Long categoryId, Product.ProductStatus status,
        Pageable pageable) {
        // A null categoryId yields an empty list, which later skips the category criterion.
        // Otherwise the given id is prepended so products directly in it match too: category 3
        // with descendants 7 and 9 gives [3, 7, 9].
        var getCategoryIds = categoryId == null ? Mono.<List<Long>>just(List.of())
            : productCategoryService.getDescendantCategoryIds(categoryId).startWith(categoryId).collectList();
        return getCategoryIds.flatMap(categoryIds -> {
            var criteria = new ArrayList<Criteria>();
            if (StringUtils.hasText(keyword)) {
                // Case-insensitive match on any title containing the keyword; a null or blank
                // keyword adds no criterion.
                criteria.add(Criteria.where("title").like("%" + keyword + "%").ignoreCase(true));
            }
            if (!categoryIds.isEmpty()) {
                criteria.add(Criteria.where("categoryId").in(categoryIds));
            }
            if (status != null) {
                criteria.add(Criteria.where("status").is(status));
            }
            // With an empty criteria list the query matches every product.
            var q = Query.query(Criteria.from(criteria));
            // The pageable is applied only to the select. The count runs on the unpaged query, and
            // getPage may skip it when the fetched page alone already reveals the total.
            return entityTemplate.select(q.with(pageable), Product.class)
                .map(ProductResponse::mapProduct)
                .collectList()
                .flatMap(products -> ReactivePageableExecutionUtils.getPage(products, pageable,
                    entityTemplate.count(q, Product.class)));
        });
    }
}
