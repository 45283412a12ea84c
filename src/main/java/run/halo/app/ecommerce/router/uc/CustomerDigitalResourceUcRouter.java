/*
 * Handles downloads of purchased digital resources by answering with a 302 redirect. It resolves
 * the caller's customer id and asks CustomerDigitalResourceService to verify the purchase for the
 * public id. If that yields nothing, it answers 403. A STATIC_URL resource redirects to its stored
 * URL. An ATTACHMENT resource is fetched as an Attachment extension and redirects to a shared URL
 * that AttachmentService issues for 15 minutes. A blank URL, a blank attachment id, a missing
 * attachment or any other resource type ends in a ServerWebInputException.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.service.AttachmentService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.DigitalResource;
import run.halo.app.ecommerce.service.CustomerDigitalResourceService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
@AllArgsConstructor
class CustomerDigitalResourceUcRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceCustomerDigitalResourceUc";
    private final CustomerDigitalResourceService customerDigitalResourceService;
    private final CustomerService customerService;
    private final AttachmentService attachmentService;
    /**
     * Used only to fetch the Attachment extension by the id stored on the purchased resource.
     */
    private final ReactiveExtensionClient client;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The three documented responses list the redirect, the forbidden case and not-found.
        // Input problems raised in the handler are not among them.
        return SpringdocRouteBuilder.route()
            .GET("/digital-resources/{publicId}/download", this::downloadAttachment, builder ->
                builder.operationId("downloadDigitalResourceAttachment")
                    .tag(TAG)
                    .description("Download an attachment after verifying purchase")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("publicId")
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.FOUND.value()))
                        .description("Redirect to attachment download URL")) // Redirect response
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.FORBIDDEN.value()))
                        .description("Access denied - attachment not purchased")) // Forbidden
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.NOT_FOUND.value()))
                        .description("Attachment not found")) // Attachment not found
            )
            .build();
    }

    private Mono<ServerResponse> downloadAttachment(ServerRequest request) {
        String publicId = request.pathVariable("publicId");
        // switchIfEmpty is placed after the flatMap, so it fires both when verifyPurchase is empty
        // and when currentCustomerId is empty. Both cases answer 403.
        return currentCustomerId()
            .flatMap(customerId ->
                customerDigitalResourceService.verifyPurchase(publicId, customerId))
            .switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN,
                "Access denied - attachment not purchased or does not belong to you")))
            .flatMap(customerResource -> {
                // Check resource type
                if (DigitalResource.ResourceType.STATIC_URL.equals(
                    customerResource.getResourceType())) {
                    // For static URL, we can directly redirect to the resource URL
                    var location = Optional.ofNullable(customerResource.getResourceUrl())
                        .filter(Predicate.not(String::isBlank))
                        .map(URI::create)
                        .orElse(null);
                    // A missing or blank URL is rejected as invalid input
                    if (location == null) {
                        return Mono.error(new ServerWebInputException(
                            "Invalid resource URL for static resource"));
                    }
                    // The redirect carries only a Location header, and the client follows it to
                    // the external URL.
                    return ServerResponse.status(HttpStatus.FOUND)
                        .location(location)
                        .build();
                }
                if (DigitalResource.ResourceType.ATTACHMENT.equals(
                    customerResource.getResourceType())) {
                    // For attachment, we need to create a URL for download

                    // find attachment entity
                    var attachmentId =
                        Optional.ofNullable(customerResource.getAttachmentId())
                            .filter(Predicate.not(String::isBlank))
                            .orElse(null);
                    // A blank attachment id is treated the same as a missing one.
                    if (attachmentId == null) {
                        return Mono.error(new ServerWebInputException(
                            "Attachment ID is required for attachment resource"));
                    }
                    // An attachment that is not found becomes an input error, not a 404.
                    return client.fetch(Attachment.class, attachmentId)
                        .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                            "The attachment was not found or deleted")))
                        .flatMap(a -> attachmentService.getSharedURL(a, Duration.ofMinutes(15)))
                        .flatMap(location ->
                            ServerResponse.status(HttpStatus.FOUND)
                                .location(location)
                                .build());
                }
                // Any type other than STATIC_URL and ATTACHMENT is rejected here, naming the type
                // it received.
                return Mono.error(new ServerWebInputException(
                    "Unsupported resource type: " + customerResource.getResourceType()));
            });
    }

    /**
     * Same caller resolution as the other user-center routers. It is empty when no username is
     * present, which the switchIfEmpty in downloadAttachment turns into a 403.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
