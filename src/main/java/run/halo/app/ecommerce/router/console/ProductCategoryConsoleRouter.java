/*
 * Serves console CRUD and listing endpoints for product categories, delegating the work to
 * ProductCategoryService. endpoint() registers each route with its OpenAPI metadata, the
 * descriptions being written in Chinese. Create and update run the Validator on the request body
 * before the service is called, and a get of a missing id becomes a 404. The list route returns
 * either a flat list or a tree, chosen by the optional "tree" query parameter. The class is a
 * @Controller, but its routes come only from endpoint().
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Controller
@RequiredArgsConstructor
class ProductCategoryConsoleRouter implements CustomEndpoint {

    /**
     * Performs all category reads and writes; the handlers only parse input and shape responses.
     */
    private final ProductCategoryService categoryService;

    /**
     * Validates create and update bodies.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // PUT, DELETE and GET share the "/product-categories/{id}" template and are told apart by
        // HTTP method alone.
        return SpringdocRouteBuilder.route()
            .POST("/product-categories", this::createCategory,
                builder -> builder.operationId("CreateProductCategory")
                    .tag("ProductCategory")
                    .description("创建产品分类")
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .PUT("/product-categories/{id}", this::updateCategory,
                builder -> builder.operationId("UpdateProductCategory")
                    .tag("ProductCategory")
                    .description("更新产品分类")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .DELETE("/product-categories/{id}", this::deleteCategory,
                builder -> builder.operationId("DeleteProductCategory")
                    .tag("ProductCategory")
                    .description("删除产品分类")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("204")))
            .GET("/product-categories/{id}", this::getCategory,
                builder -> builder.operationId("GetProductCategory")
                    .tag("ProductCategory")
                    .description("获取产品分类详情")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .GET("/product-categories", this::listCategories,
                builder -> builder.operationId("ListProductCategories")
                    .tag("ProductCategory")
                    .description("获取所有产品分类(平铺列表)")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("tree")
                        .description(
                            "Whether to return categories " + "in a tree structure"
                        )
                        .required(false)
                        .implementation(Boolean.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementationArray(ProductCategoryResponse.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Returns 200 with the created category as JSON.
     */
    private Mono<ServerResponse> createCategory(ServerRequest request) {
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(body -> {
                // Validation errors abort with RequestBodyValidationException before
                // categoryService.create is reached.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(categoryService::create)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateCategory(ServerRequest request) {
        // The id is parsed before the body is read, so a non-numeric id fails with
        // NumberFormatException before validation runs.
        var id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(req -> categoryService.update(id, req))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteCategory(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // Whatever the service emits is discarded; once it completes the reply is 204, and a
        // service error propagates instead.
        return categoryService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getCategory(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // switchIfEmpty sits after flatMap, so the 404 is built only when getById emits nothing; a
        // found category is always mapped to a 200 first.
        return categoryService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> listCategories(ServerRequest request) {
        // defer reads the query parameter and picks the service call only when the body is
        // subscribed. Examples: "?tree=true" gives listTree; "?tree=yes" parses as false and gives
        // the flat list, as does leaving the parameter out.
        var categories = Flux.defer(() -> {
            var tree = request.queryParam("tree")
                .map(Boolean::parseBoolean)
                .orElse(false);
            if (tree) {
                return categoryService.listTree();
            }
            return categoryService.listAll();
        });
        // The Flux is written out as a JSON array of ProductCategoryResponse with status 200.
        return ServerResponse.ok()
            .body(categories, ProductCategoryResponse.class);
    }
}
