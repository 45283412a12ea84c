/*
 * Serves the admin CDK endpoints: a paged, filtered listing, a batch creation and a delete by ID,
 * each forwarding to CdkService and turning its result into an HTTP response. endpoint() pairs
 * every path with its handler and with the OpenAPI metadata springdoc publishes, including the
 * CdkPage type used to describe the listing. The listing binds filters from the request and
 * resolves paging from the exchange before calling the service.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;

/**
 * CDK console routes for Admin operations.
 *
 * <p>Provides endpoints for CDK (Card Key) management with pagination and filtering.</p>
 *
 * <p>Endpoints:</p>
 * <ul>
 *   <li>{@code GET /cdks} - List CDKs with pagination and filtering</li>
 *   <li>{@code POST /cdks/-/batch} - Batch create CDKs</li>
 *   <li>{@code DELETE /cdks/{id}} - Delete a CDK</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
class CdkConsoleRouter implements CustomEndpoint {

    /**
     * Groups all three operations under one tag in the generated OpenAPI document.
     */
    private static final String TAG = "EcommerceCdkConsole";

    private final CdkService cdkService;

    @Override
    public GroupVersion groupVersion() {
        // Supplies the API group and version that the CustomEndpoint contract associates with
        // these routes.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * A simple wrapper for {@link PageImpl} to avoid generics while generating OpenAPI
     * schema for paged resources.
     */
    static class CdkPage extends PageImpl<CdkResponse> {
        /**
         * The total passed here is the count across all matching rows, which PageImpl uses for
         * page counts, while content holds just one page.
         */
        public CdkPage(List<CdkResponse> content, Pageable pageable, long total) {
            super(content, pageable, total);
        }
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/cdks", this::listCdks, builder -> {
                builder
                    .operationId("listCdks")
                    .tag(TAG)
                    .description("List CDKs with pagination and filtering")
                    .response(responseBuilder()
                        .implementation(CdkPage.class));
                // Adds the shared paging parameters, then the CDK filter parameters, to the
                // documented GET operation; the handler reads the request on its own.
                PageableUtils.buildParameters(builder);
                CdkQuery.buildParameters(builder);
            })
            .POST("/cdks/-/batch", this::batchCreateCdks, builder -> builder
                .operationId("batchCreateCdks")
                .tag(TAG)
                .description("Batch create CDKs")
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .implementation(CdkBatchCreateRequest.class))
                .response(responseBuilder()
                    .implementationArray(CdkResponse.class))
            )
            .DELETE("/cdks/{id}", this::deleteCdk, builder -> builder
                .operationId("deleteCdk")
                .tag(TAG)
                .description("Delete a CDK by ID")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .responseCode("204"))
            )
            .build();
    }

    private Mono<ServerResponse> listCdks(ServerRequest serverRequest) {
        // bind fills a CdkQuery from the request's query parameters; if binding fails the Mono
        // errors, and neither paging nor the service call runs.
        return serverRequest.bind(CdkQuery.class)
            .flatMap(query -> {
                // Paging comes from the raw exchange, not from the bound query, with id descending
                // passed as the sort argument.
                Pageable pageable = PageableUtils.resolvePageable(
                    serverRequest.exchange(),
                    Sort.by("id").descending());
                return cdkService.listCdks(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> batchCreateCdks(ServerRequest request) {
        // The response waits until every emitted CDK is collected, then writes them as one JSON
        // array with status 200. An empty request body makes bodyToMono complete empty, so the
        // service is never called and the reply is an empty array.
        return request.bodyToMono(CdkBatchCreateRequest.class)
            .flatMapMany(cdkService::batchCreateCdks)
            .collectList()
            .flatMap(responses -> ServerResponse.ok().bodyValue(responses));
    }

    private Mono<ServerResponse> deleteCdk(ServerRequest request) {
        // A non-numeric id throws NumberFormatException here, synchronously, before any reactive
        // step or service call.
        long id = Long.parseLong(request.pathVariable("id"));
        // then ignores whatever deleteCdk emits and builds the 204 only once it completes without
        // error.
        return cdkService.deleteCdk(id)
            .then(ServerResponse.noContent().build());
    }
}
