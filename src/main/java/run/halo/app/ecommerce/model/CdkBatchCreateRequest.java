package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * Request for batch creating CDKs
 */
@Data
public class CdkBatchCreateRequest {
    
    /**
     * Product variant ID
     */
    private Long productVariantId;
    
    /**
     * List of CDKs to create
     */
    private List<CdkItem> cdks;
    
    /**
     * Expiration time for all CDKs (optional)
     */
    @Nullable
    private Instant expireAt;
    
    /**
     * Remark for the batch (optional)
     */
    @Nullable
    private String remark;
    
    /**
     * One entry per CDK. Only the secret may be null. Expiry and remark come from the enclosing
     * request and apply to every item.
     */
    @Data
    public static class CdkItem {
        /**
         * CDK code
         */
        private String code;
        
        /**
         * CDK secret (optional)
         */
        @Nullable
        private String secret;
    }
}
