// Stands in for the merchant's own CDK server (a CDK delivery config's remoteServerConfig.url): POST /remote-cdk/codes
// with the order item as JSON and the bearer token set in remote-cdk.token answers a new code and secret for that item.
package run.halo.app.remotecdk;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

@Configuration(proxyBeanMethods = false)
class RemoteCdkServer {

    @Bean
    RouterFunction<ServerResponse> remoteCdkCodes(@Value("${remote-cdk.token}") String token) {
        return RouterFunctions.route().POST("/remote-cdk/codes", request -> {
            if (!("Bearer " + token).equals(request.headers().firstHeader(HttpHeaders.AUTHORIZATION))) {
                return ServerResponse.status(HttpStatus.UNAUTHORIZED).build();
            }
            return request.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {})
                .filter(item -> item.get("id") != null)
                .flatMap(item -> {
                    var random = UUID.randomUUID().toString().replace("-", "");
                    return ServerResponse.ok().bodyValue(Map.of(
                        "code", "RC-" + item.get("id") + "-" + random.substring(0, 12),
                        "secret", random.substring(12)));
                })
                .switchIfEmpty(ServerResponse.badRequest().build());
        }).build();
    }
}
