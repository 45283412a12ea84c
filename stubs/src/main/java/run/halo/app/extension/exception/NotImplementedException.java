// Stands in for the Halo platform: an operation that is not implemented.
package run.halo.app.extension.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotImplementedException extends ResponseStatusException {

    public NotImplementedException() {
        super(HttpStatus.NOT_IMPLEMENTED);
    }
}
