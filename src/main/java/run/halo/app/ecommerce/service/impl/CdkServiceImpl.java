/*
 * Manages CDK codes tied to product variants. Batch creation stores them as AVAILABLE, and
 * allocation marks the needed number as sold to an order inside one transaction. Queries return
 * them by variant, order item, status and code keyword. Listing loads every row matching the
 * variant and order-item filters, then applies status, keyword and paging in memory.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

@Service
@RequiredArgsConstructor
class CdkServiceImpl implements CdkService {

    private final CdkRepository cdkRepository;
    private final ReactiveTransactionManager txManager;
    /**
     * Initialized here, so Lombok's RequiredArgsConstructor leaves it out of the constructor;
     * creation and sale instants come from the system UTC clock.
     */
    private final Clock clock = Clock.systemUTC();

    /**
     * Picks the AVAILABLE codes of the variant by ascending id and emits their ids once marked
     * SOLD. For example, with quantity 3 and available ids 7, 9, 12, 15 it marks and emits 7, 9,
     * 12. With only two available it fails with ServerWebInputException and updates nothing.
     */
    @Override
    public Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        int quantity) {
        // Throws IllegalArgumentException at call time, before any publisher is built, when
        // quantity is zero or negative.
        Assert.isTrue(quantity > 0, "Quantity must be greater than zero");

        // The select and the batch update share one read-committed transaction named cdks.allocate
        // with a 5 second timeout, so they commit or roll back together.
        var txd = new DefaultTransactionDefinition();
        txd.setTimeout(5);
        txd.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        txd.setName("cdks.allocate");
        var tx = TransactionalOperator.create(txManager, txd);

        // 1) 挑选 N 个 AVAILABLE 的CDK记录
        return cdkRepository.findByProductVariantIdAndStatus(productVariantId,
                Cdk.CdkStatus.AVAILABLE, PageRequest.of(0, quantity, Sort.by("id"))
            )
            .collectList()
            .filter(list -> list.size() >= quantity)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Not enough CDK codes available for product variant ID: " + productVariantId)))
            // 2) 批量将挑选的 CDK 状态更新为 SOLD, 并记录订单信息
            .flatMap(cdks -> {
                List<Long> cdkIds = cdks.stream()
                    .map(Cdk::getId)
                    .toList();
                // The ids are emitted only after batchSold completes, and they are emitted within
                // the transaction.
                return cdkRepository.batchSold(orderItemId, orderId, clock.instant(), cdkIds)
                    .thenReturn(cdkIds);
            })
            .flatMapIterable(Function.identity())
            .as(tx::transactional);
    }

    @Override
    public Mono<Cdk> saveCdk(Cdk cdk) {
        return cdkRepository.save(cdk);
    }

    @Override
    public Mono<Page<CdkResponse>> listCdks(CdkQuery query, Pageable pageable) {
        // Only non-null filters are set on the probe; Example.of uses Spring Data's default
        // matcher, which ignores null probe properties.
        var probe = new Cdk();
        if (query != null) {
            if (query.productVariantId() != null) {
                probe.setProductVariantId(query.productVariantId());
            }
            if (query.orderItemId() != null) {
                probe.setOrderItemId(query.orderItemId());
            }
        }

        // Every matching row is loaded, sorted by the pageable's sort; offset and page size are
        // not sent to the database.
        return cdkRepository
            .findBy(Example.of(probe),
                q -> q.sortBy(pageable.getSort()).all().collectList()
            )
            .flatMap(cdks -> {
                var statusList = query == null ? null : query.statuses();
                var keyword = query == null ? null : query.keyword();

                var filteredContent = cdks.stream()
                    .filter(cdk -> {
                        // A null or empty status list applies no status filter.
                        if (statusList != null && !statusList.isEmpty() &&
                            !statusList.contains(cdk.getStatus())) {
                            return false;
                        }
                        // Keyword matching is a case-insensitive substring test on the code, e.g.
                        // keyword ab matches XABY. When the keyword has text, a CDK with a blank
                        // code falls to the final return and is excluded. A null or blank keyword
                        // keeps every CDK that passed the status check.
                        if (keyword != null && StringUtils.hasText(keyword) &&
                            StringUtils.hasText(cdk.getCode())) {
                            return cdk.getCode().toLowerCase().contains(keyword.toLowerCase());
                        }
                        return keyword == null || !StringUtils.hasText(keyword);
                    })
                    .map(CdkResponse::fromEntity)
                    .toList();
                // Slices the filtered list and reports its full size as the total. For example, 25
                // filtered rows with page size 10 and offset 10 give rows 11 to 20 and a total of
                // 25.
                return Mono.just(new PageImpl<>(filteredContent.stream().skip(pageable.getOffset())
                    .limit(pageable.getPageSize()).toList(), pageable, filteredContent.size()));

            });

    }

    @Override
    public Mono<Void> deleteCdk(Long id) {
        return cdkRepository.deleteById(id);
    }

    /**
     * 批量创建 CDK 码，并初始化状态为 Available
     *
     * @param request 包含 product_variant_id 和 CDK 列表的输入
     */
    @Override
    public Flux<CdkResponse> batchCreateCdks(CdkBatchCreateRequest request) {
        // Both assertions throw IllegalArgumentException at call time, before anything is saved.
        Assert.notNull(request.getProductVariantId(), "Product variant ID must not be null");
        Assert.notEmpty(request.getCdks(), "CDK list must not be empty");
        // Taken once, so every CDK in the batch gets the same createdAt.
        var now = clock.instant();
        return Flux.fromIterable(request.getCdks())
            .map(cdkItem -> {
                var cdk = new Cdk();
                cdk.setProductVariantId(request.getProductVariantId());
                cdk.setCode(cdkItem.getCode());
                cdk.setSecret(cdkItem.getSecret());
                cdk.setStatus(Cdk.CdkStatus.AVAILABLE);
                // Expiry and remark come from the request and are shared by the whole batch; only
                // code and secret vary per item.
                cdk.setExpireAt(request.getExpireAt());
                cdk.setRemark(request.getRemark());
                cdk.setCreatedAt(now);
                return cdk;
            })
            .collectList()
            .flatMapMany(cdkRepository::saveAll)
            .map(CdkResponse::fromEntity);
    }

    @Override
    public Flux<CdkResponse> findByOrderItemId(Long orderItemId) {
        // Matches the order item id that allocateCdks passes to batchSold.
        return cdkRepository.findByOrderItemId(orderItemId)
            .map(CdkResponse::fromEntity);
    }
}
