// Stands in for the Halo platform: a request body that fails validation; the reason lists the field errors.
package run.halo.app.infra.exception;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.server.ResponseStatusException;

public class RequestBodyValidationException extends ResponseStatusException {

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, errors.getAllErrors().stream()
            .map(error -> (error instanceof FieldError fieldError ? fieldError.getField() + ": " : "")
                + error.getDefaultMessage())
            .collect(Collectors.joining("; ", "Validation failed: ", "")));
    }
}
