// Stands in for the Halo platform: the address of the client of a request.
package run.halo.app.infra.utils;

import java.util.Optional;

import org.springframework.http.server.reactive.ServerHttpRequest;

public enum IpAddressUtils {
    ;

    public static String getClientIp(ServerHttpRequest request) {
        var forwardedFor = request.getHeaders().getFirst("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            return forwardedFor.split(",")[0].trim();
        }
        return Optional.ofNullable(request.getRemoteAddress())
            .map(address -> address.getAddress().getHostAddress())
            .orElse("");
    }
}
