/*
 * Signals that a category delete was refused because it still has children, as a 400 Bad Request
 * with a problem-detail message code.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * A category with child categories cannot be deleted.
 */
public class CategoryHasChildrenException extends ResponseStatusException {

    public CategoryHasChildrenException() {
        // No cause and no detail arguments are passed, so the message code resolves without
        // placeholders.
        super(HttpStatus.BAD_REQUEST, "Category has children", null,
            "problemDetail.ecommerce.category.hasChildren", null);
    }
}
