/*
 * Carries the optional filters for an admin order search (a keyword, a customer ID, an order code
 * and lists of order, payment, fulfillment and refund statuses) and describes them for the OpenAPI
 * docs. buildParameters adds one query parameter per record component to a springdoc operation
 * builder, so a route can advertise the same filters the record holds. The record does no parsing
 * or checking, so any component may be null.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * Lombok's builder lets callers set only the filters they need; any component left unset is built
 * as null.
 */
@lombok.Builder
public record AdminOrderQuery(
    String keyword,
    Long customerId,
    @Schema(description = "Order code") String orderCode,
    @Schema(description = "Order statuses") List<Order.OrderStatus> statuses,
    @Schema(description = "Payment statuses") List<Order.OrderPaymentStatus> paymentStatuses,
    @Schema(description = "Fulfillment statuses") List<Order.OrderFulfillmentStatus>
        fulfillmentStatuses,
    @Schema(description = "Refund statuses") List<Order.RefundStatus> refundStatuses) {
    /**
     * Changes the passed builder in place and returns nothing. Each parameter name repeats a
     * record component name, so renaming a component without renaming its parameter here makes the
     * docs disagree with the record.
     */
    public static void buildParameters(Builder builder) {
        // All seven parameters are marked not required. The four status filters use
        // implementationArray, so the spec shows each as an array of that enum's values rather
        // than a single value.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword for searching orders. Only support order code currently.")
                .required(false)
                .implementation(String.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("customerId")
                .description("Customer ID")
                .required(false)
                .implementation(Long.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("orderCode")
                .description("Order Code")
                .required(false)
                .implementation(String.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("statuses")
                .description("Order statuses")
                .required(false)
                .implementationArray(Order.OrderStatus.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("paymentStatuses")
                .description("Payment Status")
                .required(false)
                .implementationArray(Order.OrderPaymentStatus.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("fulfillmentStatuses")
                .description("Fulfillment Status")
                .required(false)
                .implementationArray(Order.OrderFulfillmentStatus.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("refundStatuses")
                .description("Refund Status")
                .required(false)
                .implementationArray(Order.RefundStatus.class));
    }

}
