// Stands in for the Halo platform: a piece of the security chain, applied in @Order order.
package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

@FunctionalInterface
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
