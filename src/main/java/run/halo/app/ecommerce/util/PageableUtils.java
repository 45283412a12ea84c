/*
 * Turns the page, size and sort query parameters into a Spring Data Pageable, and describes the
 * same three parameters on a springdoc operation. Bad numbers, directions or ranges become a 400
 * input error.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Optional;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

/**
 * Paging from the query parameters {@code page} (from 0), {@code size} and {@code sort}
 * ({@code property[,asc|desc]}, repeatable).
 */
public enum PageableUtils {
    /**
     * An enum with no constants holds static helpers and cannot be instantiated.
     */
    ;

    private static final int DEFAULT_SIZE = 20;

    public static Pageable resolvePageable(ServerWebExchange exchange, Sort defaultSort) {
        var params = exchange.getRequest().getQueryParams();
        try {
            // A missing page becomes 0 and a missing size becomes 20; a non-number throws
            // NumberFormatException, which the catch below handles as an IllegalArgumentException.
            var page = Optional.ofNullable(params.getFirst("page")).map(Integer::parseInt).orElse(0);
            var size = Optional.ofNullable(params.getFirst("size")).map(Integer::parseInt).orElse(DEFAULT_SIZE);
            // Each sort value becomes its own Sort, joined in request order, so
            // sort=name&sort=createdAt,desc orders by name ascending, then createdAt descending.
            // With no sort values the defaultSort is used.
            var sort = params.getOrDefault("sort", List.of()).stream()
                .map(PageableUtils::parseOrder)
                .map(Sort::by)
                .reduce(Sort::and)
                .orElse(defaultSort);
            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException.
            return PageRequest.of(page, size, sort);
        } catch (IllegalArgumentException e) {
            // A page, size or sort that is not a number or direction, or out of range
            throw new ServerWebInputException(e.getMessage());
        }
    }

    private static Sort.Order parseOrder(String sort) {
        var parts = sort.split(",");
        // Only the first two comma parts are read, so "name" sorts ascending and "name,desc,x"
        // ignores the x. An unknown direction makes fromString throw, and an empty property such
        // as ",desc" is refused by Sort.Order.
        var direction = parts.length > 1 ? Sort.Direction.fromString(parts[1]) : Sort.Direction.ASC;
        return new Sort.Order(direction, parts[0]);
    }

    /**
     * Adds page and size as integer query parameters and sort as a string array, matching what
     * resolvePageable reads.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("page")
                .description("The page number, from 0.")
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("size")
                .description("The size of a page.")
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("sort")
                .description("Sort by property[,asc|desc].")
                .implementationArray(String.class));
    }
}
