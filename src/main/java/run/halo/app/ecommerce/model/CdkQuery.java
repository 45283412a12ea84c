/*
 * Carries the optional filters for listing CDKs (a product variant, a list of statuses, an order
 * item and a keyword) and documents them as OpenAPI query parameters. buildParameters adds four
 * parameters, named after the record components, to a springdoc operation builder. The record does
 * no validation, so any component can be null.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Cdk;

@lombok.Builder
public record CdkQuery(
    @Schema(description = "Product variant ID")
    Long productVariantId,
    @Schema(description = "CDK statuses")
    List<Cdk.CdkStatus> statuses,
    @Schema(description = "Order item ID")
    Long orderItemId,
    @Schema(description = "Keyword for searching CDKs (search in code)")
    String keyword
) {
    /**
     * Changes the given builder in place and marks every parameter not required. The statuses
     * parameter uses implementationArray, so the spec lists it as an array of CdkStatus values,
     * while the other three are single Long or String values.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("productVariantId")
                .description("Product variant ID")
                .required(false)
                .implementation(Long.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("statuses")
                .description("CDK statuses")
                .required(false)
                .implementationArray(Cdk.CdkStatus.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("orderItemId")
                .description("Order item ID")
                .required(false)
                .implementation(Long.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword for searching CDKs (search in code)")
                .required(false)
                .implementation(String.class));
    }
}
