/*
 * Reports a 409 Conflict whose problem detail comes from a message code and arguments that the
 * caller supplies.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class ConflictException extends ResponseStatusException {

    public ConflictException(String messageDetailCode, Object[] messageDetailArgs, String reason) {
        // No cause is attached, and the reason becomes the exception's reason text.
        super(HttpStatus.CONFLICT, reason, null, messageDetailCode, messageDetailArgs);
    }
}
