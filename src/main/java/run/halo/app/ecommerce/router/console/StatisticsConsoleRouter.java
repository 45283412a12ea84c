/*
 * Exposes one console GET route that returns per-day order figures over an inclusive date range
 * taken from two optional query strings. `endpoint()` registers the route and its OpenAPI
 * description. `getDailyStatistics` resolves the dates, falling back to the last 30 days through
 * today, and passes them to `OrderStatisticsService`. `parseDate` turns malformed input into a
 * 400. The service's publisher becomes the response body directly, without first being collected
 * into a list.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.DailyStatisticsResponse;
import run.halo.app.ecommerce.service.OrderStatisticsService;
import run.halo.app.extension.GroupVersion;

/**
 * Router for Console Statistics API.
 * Provides aggregated analytics data for the admin console.
 *
 */
@Component
@RequiredArgsConstructor
class StatisticsConsoleRouter implements CustomEndpoint {

    /**
     * Injected through the Lombok-generated constructor; it is the only source of the statistics
     * data returned here.
     */
    private final OrderStatisticsService orderStatisticsService;

    @Override
    public GroupVersion groupVersion() {
        // The route path is mounted under this group and version, the same console group that
        // `VirtualDeliveryConfigConsoleRouter` uses.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag groups this operation in the generated API documentation.
        final var tag = "EcommerceStatisticsConsole";
        return SpringdocRouteBuilder.route()
            .GET("/statistics/orders/daily", this::getDailyStatistics,
                builder -> builder.operationId("getDailyOrderStatistics")
                    .tag(tag)
                    .description("""
                        Get daily order statistics for a given date range. Returns daily data
                        for orders, sales, products sold, and new customers. The data can be used
                        to render line charts or calculate growth rates on the client side.
                        """)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("startDate")
                        .description("Start date (inclusive) in ISO format (yyyy-MM-dd). "
                            + "Defaults to 30 days ago if not specified.")
                        .required(false)
                        .implementation(LocalDate.class))
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("endDate")
                        .description("End date (inclusive) in ISO format (yyyy-MM-dd). "
                            + "Defaults to today if not specified.")
                        .required(false)
                        .implementation(LocalDate.class))
                    .response(responseBuilder()
                        .implementationArray(DailyStatisticsResponse.class))
            )
            .build();
    }

    /**
     * Get daily order statistics.
     * Returns daily data points for orders, sales, products sold, and new customers.
     *
     * @param serverRequest the server request with optional startDate and endDate query params
     * @return a response whose body streams the DailyStatisticsResponse items
     */
    private Mono<ServerResponse> getDailyStatistics(ServerRequest serverRequest) {
        // `LocalDate.now()` reads the system default time zone, so "today" follows the server
        // clock, not the caller's.
        var today = LocalDate.now();
        // With no parameters the range runs from today minus 30 through today, both ends
        // inclusive, which is 31 calendar days.
        var defaultStartDate = today.minusDays(30);

        // Each bound falls back on its own: if only `startDate` is given, `endDate` still defaults
        // to today.
        var startDate = serverRequest.queryParam("startDate")
            .map(StatisticsConsoleRouter::parseDate)
            .orElse(defaultStartDate);

        var endDate = serverRequest.queryParam("endDate")
            .map(StatisticsConsoleRouter::parseDate)
            .orElse(today);

        // The publisher is handed over unsubscribed, and `body` serializes items as they are
        // emitted when the response is written.
        var statistics = orderStatisticsService.getDailyStatistics(startDate, endDate);
        return ServerResponse.ok().body(statistics, DailyStatisticsResponse.class);
    }

    /**
     * Accepts only the ISO `yyyy-MM-dd` form, so a slash-separated or single-digit-month value
     * fails to parse.
     */
    private static LocalDate parseDate(String date) {
        try {
            return LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            // `ServerWebInputException` is rendered by WebFlux as 400 Bad Request. It is thrown
            // inside `Optional.map`, so it leaves the handler before any `Mono` is built.
            throw new ServerWebInputException("Invalid date: " + date);
        }
    }
}
