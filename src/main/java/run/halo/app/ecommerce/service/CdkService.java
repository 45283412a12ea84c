package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;

/**
 * Service for managing CDK (key code) inventory.
 */
public interface CdkService {
    
    /**
     * Allocate CDKs for an order item.
     *
     * @param productVariantId the product variant ID
     * @param orderItemId the order item ID to allocate to
     * @param orderId the order ID
     * @param quantity the number of CDKs to allocate
     * @return flux of allocated CDK IDs
     */
    Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId, int quantity);
    
    /**
     * Save a CDK.
     *
     * @param cdk the CDK to save
     * @return the saved CDK
     */
    Mono<Cdk> saveCdk(Cdk cdk);
    
    /**
     * List CDKs with filters and pagination.
     *
     * @param query the query filters
     * @param pageable pagination information
     * @return page of CDK responses
     */
    Mono<Page<CdkResponse>> listCdks(CdkQuery query, Pageable pageable);
    
    /**
     * Delete a CDK by ID.
     *
     * @param id the CDK ID
     * @return empty when complete
     */
    Mono<Void> deleteCdk(Long id);
    
    /**
     * Batch create CDKs for a product variant.
     *
     * @param request the batch creation request
     * @return flux of created CDK responses
     */
    Flux<CdkResponse> batchCreateCdks(CdkBatchCreateRequest request);
    
    /**
     * Find CDKs by order item ID.
     *
     * @param orderItemId the order item ID
     * @return flux of CDKs
     */
    Flux<CdkResponse> findByOrderItemId(Long orderItemId);
}
