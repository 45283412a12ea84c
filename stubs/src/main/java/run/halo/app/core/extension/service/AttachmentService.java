// Stands in for the Halo platform: hands out the links that download attachments. Files are served at their
// permalink, which the stand-in hands out as it is.
package run.halo.app.core.extension.service;

import java.net.URI;
import java.time.Duration;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.attachment.Attachment;

@Component
public class AttachmentService {

    public Mono<URI> getSharedURL(Attachment attachment, Duration ttl) {
        // The ttl is ignored here, so the link never expires, unlike Halo's shared URL, which
        // lasts for ttl.
        return Mono.fromSupplier(() -> URI.create(attachment.getPermalink()));
    }
}
