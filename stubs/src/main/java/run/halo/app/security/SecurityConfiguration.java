// Stands in for the Halo platform's sign-in and security chain: the configured users, HTTP Basic and form login,
// anonymous authentication, no CSRF; the SecurityConfigurer beans in @Order order, then everything else is open.
package run.halo.app.security;

import static org.springframework.security.config.Customizer.withDefaults;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.server.SecurityWebFilterChain;

import run.halo.app.core.user.service.UserService;
import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration(proxyBeanMethods = false)
class SecurityConfiguration {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ObjectProvider<SecurityConfigurer> configurers) {
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http.authorizeExchange(exchange -> exchange.anyExchange().permitAll())
            .httpBasic(withDefaults())
            .formLogin(withDefaults())
            .anonymous(withDefaults())
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .build();
    }

    @Bean
    @Order(0)
    SecurityConfigurer ecommerceApisConfigurer() {
        // Access here rests on Spring roles through hasRole, while Halo decides it from its own
        // role bindings and rules.
        return http -> http.authorizeExchange(exchange -> exchange
            .pathMatchers("/apis/console.api.ecommerce.halo.run/**").hasRole("admin")
            .pathMatchers("/apis/uc.api.ecommerce.halo.run/**").authenticated()
            .pathMatchers("/apis/api.ecommerce.halo.run/**").permitAll());
    }

    @Bean
    MapReactiveUserDetailsService userDetailsService(UserService userService) {
        // Passwords are kept as plain text under the {noop} prefix here, whereas Halo stores them
        // encoded.
        return new MapReactiveUserDetailsService(userService.getConfiguredUsers().stream()
            .map(user -> User.withUsername(user.name())
                .password("{noop}" + user.password())
                .roles(user.roles().toArray(String[]::new))
                .build())
            .toList());
    }
}
