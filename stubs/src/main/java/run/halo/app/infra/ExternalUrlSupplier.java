// Stands in for the Halo platform: the address the site is reached at, from the setting halo.external-url.
package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class ExternalUrlSupplier {

    private final URL externalUrl;

    public ExternalUrlSupplier(@Value("${halo.external-url}") String externalUrl)
        throws MalformedURLException {
        this.externalUrl = URI.create(externalUrl).toURL();
    }

    /**
     * Ignores the request; Halo uses it only without external-url.
     */
    public URL getURL(ServerHttpRequest request) {
        return externalUrl;
    }
}
