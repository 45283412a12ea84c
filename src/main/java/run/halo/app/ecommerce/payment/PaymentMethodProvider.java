package run.halo.app.ecommerce.payment;

import java.util.List;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * A payment gateway the shop can take payments through; one bean per {@link PaymentProvider}.
 */
public interface PaymentMethodProvider {

    /**
     * Get the provider this bean serves.
     *
     * @return the provider
     */
    PaymentProvider getProvider();

    /**
     * Get the name shown to customers and admins.
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Get a description of the provider.
     *
     * @return the description, null if none
     */
    default String getDescription() {
        // Null rather than an empty string by default, so callers that show it must handle null;
        // providers override it when they have text to show.
        return null;
    }

    /**
     * Get the address of the provider's icon.
     *
     * @return the icon URL
     */
    String getIconUrl();

    /**
     * Get the scenes the provider supports.
     *
     * @return the supported scenes
     */
    List<PaymentScene> getSupportedScenes();

    /**
     * Check whether the customer's platform of the request can pay through this provider.
     *
     * @param exchange the customer's request
     * @return true if supported
     */
    boolean platformSupported(ServerWebExchange exchange);

    /**
     * Get the form schema of the provider's settings for the console.
     *
     * @return the FormKit schema
     */
    List<Map<String, Object>> getConfigFormSchema();

    /**
     * Validate the settings of a payment method.
     *
     * @param config the payment method's config
     * @return the validation errors
     */
    Errors validateSettings(PaymentMethodConfig config);

    /**
     * Start paying a session: ask the gateway for what the customer is handed.
     *
     * @param context the order, session and method
     * @param exchange the customer's request
     * @return what the customer is handed
     */
    Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange);

    /**
     * Ask the gateway about a session and update the session in the context.
     *
     * @param context the order, session and method
     * @return empty Mono
     */
    Mono<Void> reconcilePayment(PaymentQueryContext context);

    /**
     * Handle the gateway's callback: check it and update the session in the context.
     *
     * @param context the order, session and method
     * @param exchange the gateway's request
     * @return the response to the gateway
     */
    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    /**
     * Close a session at the gateway.
     *
     * @param session the payment session
     * @param method the payment method
     * @return empty Mono
     */
    Mono<Void> closePayment(PaymentSession session, PaymentMethod method);
}
