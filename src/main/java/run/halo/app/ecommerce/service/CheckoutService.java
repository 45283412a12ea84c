package run.halo.app.ecommerce.service;

import java.util.Map;

import lombok.Builder;

import org.jspecify.annotations.Nullable;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;

/**
 * Checkouts: their creation, their amounts, and their place in the web session.
 */
public interface CheckoutService {

    /**
     * Prefixed with the class name so it cannot clash with other session attributes; with one key,
     * a session holds at most one checkout.
     */
    String SESSION_ATTRIBUTE = CheckoutService.class.getName() + ".CONTEXT";

    /**
     * Calculate the amounts of a checkout with the current variants.
     *
     * @param context the checkout
     * @return the amounts
     */
    Mono<CalculateResult> calculate(CheckoutContext context);

    /**
     * Calculate the amounts of a checkout with the given variants.
     *
     * @param context the checkout and its variants by id
     * @return the amounts
     */
    Mono<CalculateResult> calculate(CheckoutCalculateContext context);

    /**
     * Check the requested items and make a checkout of them.
     *
     * @param customerId the signed-in customer, null for a visitor (who cannot check out a cart)
     * @param request the requested items
     * @return the new checkout
     */
    Mono<CheckoutContext> createContext(@Nullable Long customerId, PrepareCheckoutRequest request);

    /**
     * Remove the cart items a checkout came from, and the checkout from the session.
     *
     * @param exchange the request whose session holds the checkout
     * @param context the checkout
     * @return empty when done
     */
    Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context);

    /**
     * Null when no checkout was saved in this session, or it was removed.
     */
    static @Nullable CheckoutContext getCheckoutContextFromSession(WebSession session) {
        return session.getAttribute(SESSION_ATTRIBUTE);
    }

    /**
     * Replaces any earlier checkout of the session, so only the newest one is kept.
     */
    static void saveCheckoutContextToSession(WebSession session, CheckoutContext context) {
        session.getAttributes().put(SESSION_ATTRIBUTE, context);
    }

    /**
     * Removing a missing attribute does nothing, so calling this twice is harmless.
     */
    static void removeCheckoutContextFromSession(WebSession session) {
        session.getAttributes().remove(SESSION_ATTRIBUTE);
    }

    /**
     * Lets calculate use variants already loaded, keyed by id, instead of the current ones.
     */
    @Builder
    record CheckoutCalculateContext(CheckoutContext checkoutContext,
                                    Map<Long, ProductVariant> productVariantMap) {
    }
}
