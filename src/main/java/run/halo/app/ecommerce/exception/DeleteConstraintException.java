package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The resource is still referenced by others and cannot be deleted.
 */
public class DeleteConstraintException extends ResponseStatusException {

    public DeleteConstraintException() {
        // Answers 409 rather than 400: the request is well formed, but existing references block
        // the delete.
        super(HttpStatus.CONFLICT, "The resource is still in use and cannot be deleted", null,
            "problemDetail.ecommerce.deleteConstraint", null);
    }
}
