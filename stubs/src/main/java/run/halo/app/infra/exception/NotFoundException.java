// Stands in for the Halo platform: a resource that is not found.
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }

    public NotFoundException(String messageDetailCode, Object[] messageDetailArgs, String reason) {
        super(HttpStatus.NOT_FOUND, reason, null, messageDetailCode, messageDetailArgs);
    }
}
