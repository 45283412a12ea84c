/*
 * Restricts access for a private site: when the "basic" system setting requires login, matching
 * requests are granted only to authenticated, non-anonymous users. Two security configurers attach
 * the same authorization manager. One covers the public API path prefixes, with one SMS-sending
 * path left open to anyone. The other covers every request except the login, signup, challenge,
 * password-reset and captcha pages. The manager reads the setting on each check, so changing it
 * takes effect without restarting.
 */
package run.halo.app.security.authorization;

import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.license.ActivationService;
import run.halo.app.security.authentication.SecurityConfigurer;

@Component
public class PrivateSiteAuthorizationConfigurers {

    private final SystemConfigFetcher environmentFetcher;

    private final ActivationService activationService;

    /**
     * Used to tell a real login apart from an anonymous or remember-me style token when deciding
     * access.
     */
    private final AuthenticationTrustResolver authenticationTrustResolver =
        new AuthenticationTrustResolverImpl();

    public PrivateSiteAuthorizationConfigurers(SystemConfigFetcher environmentFetcher,
        ActivationService activationService) {
        this.environmentFetcher = environmentFetcher;
        this.activationService = activationService;
    }

    /**
     * The lower order value puts these API rules ahead of the order-350 catch-all configurer when
     * the configurers are applied in order.
     */
    @Bean
    @Order(-100)
    SecurityConfigurer publicAPIsProtectAuthorizationConfigurer() {
        return http -> http
            .authorizeExchange(exchange -> exchange
                .pathMatchers(
                    "/apis/api.halo.run/v1alpha1/sms/anonymous/send"
                )
                .permitAll()
            )
            .authorizeExchange(exchange -> exchange
                .pathMatchers(
                    "/apis/api.halo.run/**",
                    "/apis/api.content.halo.run/**",
                    "/apis/api.plugin.halo.run/**")
                .access(new PrivateSiteAuthorizationManager())
            );
    }

    @Bean
    @Order(350)
    SecurityConfigurer privateSiteAuthorizationConfigurer() {
        return http -> http
            .authorizeExchange(exchange -> exchange
                .matchers(
                    privateSiteMatcher()
                )
                .access(new PrivateSiteAuthorizationManager())
            );
    }

    /**
     * The pre-auth pages must stay reachable, or a private site would block the very pages needed
     * to log in.
     */
    private static ServerWebExchangeMatcher privateSiteMatcher() {
        var preauthMatcher = ServerWebExchangeMatchers.pathMatchers(
            "/login/**",
            "/signup/**",
            "/challenges/**",
            "/password-reset/**",
            "/captcha/**"
        );
        // Inverting the match makes every path except those five patterns subject to the login
        // check.
        return new NegatedServerWebExchangeMatcher(preauthMatcher);
    }

    class PrivateSiteAuthorizationManager
        implements ReactiveAuthorizationManager<AuthorizationContext> {

        /**
         * When login is not required, the filter drops the false flag and the result is empty, so
         * this manager grants or denies nothing; when it is required, an anonymous token or an
         * empty authentication maps to false (denied) or no result.
         */
        @Override
        public Mono<AuthorizationResult> authorize(Mono<Authentication> authentication,
            AuthorizationContext object) {
            return isLoginRequired()
                .filter(Boolean::booleanValue)
                .flatMap(required -> authentication
                    .map(authenticationTrustResolver::isAuthenticated)
                    .map(AuthorizationDecision::new)
                );
        }

        /**
         * A missing "basic" setting is treated as login not required.
         */
        private Mono<Boolean> isLoginRequired() {
            return environmentFetcher.fetch("basic", SystemSetting.Basic.class)
                .map(SystemSetting.Basic::isLoginRequiredForAccess)
                .defaultIfEmpty(false);
        }
    }


}
