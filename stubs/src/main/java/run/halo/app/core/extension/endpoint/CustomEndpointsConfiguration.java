// Stands in for the Halo platform: mounts each custom endpoint under /apis/{group}/{version}.
package run.halo.app.core.extension.endpoint;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

@Configuration(proxyBeanMethods = false)
class CustomEndpointsConfiguration {

    @Bean
    RouterFunction<ServerResponse> customEndpoints(ObjectProvider<CustomEndpoint> endpoints) {
        var builder = RouterFunctions.route();
        endpoints.orderedStream().forEach(endpoint -> {
            var groupVersion = endpoint.groupVersion();
            builder.nest(RequestPredicates.path("/apis/" + groupVersion.group() + "/" + groupVersion.version()),
                endpoint::endpoint);
        });
        return builder.build();
    }
}
