/*
 * Exceptions that map to HTTP 401 Unauthorized through Spring's ResponseStatusException, with an
 * optional reason, cause, and message-detail code with arguments.
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.server.ResponseStatusException;

public class UnauthorizedException extends ResponseStatusException {

    public UnauthorizedException(@Nullable String reason) {
        this(reason, null);
    }

    public UnauthorizedException(@Nullable String reason, @Nullable Throwable cause) {
        super(HttpStatus.UNAUTHORIZED, reason, cause);
    }

    public UnauthorizedException(@Nullable Throwable cause) {
        // A null cause gives an empty reason, not a null one; otherwise the cause's message
        // becomes the reason.
        this(cause == null ? "" : cause.getMessage(), cause);
    }

    public UnauthorizedException(String messageDetailCode, Object[] messageDetailArgs, String reason) {
        // The cause is null here; the code and arguments resolve the problem detail message.
        super(HttpStatus.UNAUTHORIZED, reason, null, messageDetailCode, messageDetailArgs);
    }
}
