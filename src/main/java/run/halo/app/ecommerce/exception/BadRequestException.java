/*
 * Wraps ResponseStatusException so that every constructor fixes the HTTP status at 400 Bad
 * Request. The constructors differ only in how the reason, cause, and message-detail code and
 * arguments are supplied.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.server.ResponseStatusException;

public class BadRequestException extends ResponseStatusException {

    public BadRequestException(@Nullable String reason) {
        this(reason, null);
    }

    public BadRequestException(@Nullable String reason, @Nullable Throwable cause) {
        super(HttpStatus.BAD_REQUEST, reason, cause);
    }

    public BadRequestException(@Nullable Throwable cause) {
        // A null cause gives an empty reason; otherwise the cause's own message becomes the
        // reason.
        this(cause == null ? "" : cause.getMessage(), cause);
    }

    /**
     * Passes a message-detail code and its arguments through to the parent, with no cause
     * attached.
     */
    public BadRequestException(String messageDetailCode, Object[] messageDetailArgs, String reason) {
        super(HttpStatus.BAD_REQUEST, reason, null, messageDetailCode, messageDetailArgs);
    }

    public BadRequestException(String messageDetailCode, Object[] messageDetailArgs, String reason,
        @Nullable Throwable cause) {
        super(HttpStatus.BAD_REQUEST, reason, cause, messageDetailCode, messageDetailArgs);
    }

}
