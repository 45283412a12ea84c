/*
 * Reads the caller's identity from the Reactor context filled by Spring Security, through two
 * static helpers that share one trust resolver. currentUsername fails with UnauthorizedException
 * instead of completing empty, while isAuthenticated turns the same lookup into a boolean.
 */
package run.halo.app.ecommerce.util;

import java.security.Principal;

import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.UnauthorizedException;

public enum SecurityUtils {
    /**
     * With no constants, the enum has no instances and only holds its static methods.
     */
    ;
    private static final AuthenticationTrustResolver AUTHENTICATION_TRUST_RESOLVER =
        new AuthenticationTrustResolverImpl();

    /**
     * Two checks give different problem codes: a missing or anonymous authentication fails first,
     * then a blank principal name.
     */
    public static Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(AUTHENTICATION_TRUST_RESOLVER::isAuthenticated)
            .switchIfEmpty(Mono.error(new UnauthorizedException(
                "problemDetail.ecommerce.security.authenticationRequired", null,
                "Authentication is required")))
            .map(Principal::getName)
            .filter(StringUtils::hasText)
            .switchIfEmpty(Mono.error(new UnauthorizedException(
                "problemDetail.ecommerce.security.principalNameEmpty", null,
                "Authenticated principal name is empty")));
    }

    /**
     * Emits false rather than completing empty when there is no context or authentication.
     */
    public static Mono<Boolean> isAuthenticated() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .map(AUTHENTICATION_TRUST_RESOLVER::isAuthenticated)
            .defaultIfEmpty(false);
    }
}
