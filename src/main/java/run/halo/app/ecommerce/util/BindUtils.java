package run.halo.app.ecommerce.util;

import java.util.function.Consumer;

import org.springframework.core.ResolvableType;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebExchangeDataBinder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * An enum with no constants cannot be instantiated and only holds static helpers.
 */
public enum BindUtils {
    ;

    /**
     * Bind the query and form data of a request to a new object and validate it.
     *
     * @param type the type to construct
     * @param binderCustomizer adds validators and the like
     * @param exchange the request
     * @return the object, or a {@link RequestBodyValidationException} when binding or
     *     validation fails
     */
    public static <T> Mono<T> bindAndValidate(Class<T> type,
        Consumer<WebDataBinder> binderCustomizer, ServerWebExchange exchange) {
        // With no target, construct builds the object from the request itself, using the target
        // type set below.
        var binder = new WebExchangeDataBinder(null);
        // The target type must be set before construct, or the binder has nothing to instantiate.
        binder.setTargetType(ResolvableType.forClass(type));
        // The customizer runs before construction, so validators it registers apply to this bind.
        binderCustomizer.accept(binder);
        return binder.construct(exchange).then(Mono.fromCallable(() -> {
            // Construction can fail and leave no target, with the failures recorded in the binding
            // result; validation runs only on an object that exists.
            if (binder.getTarget() != null) {
                binder.validate();
            }
            // Construction errors and validation errors are both reported through the one
            // exception.
            if (binder.getBindingResult().hasErrors()) {
                throw new RequestBodyValidationException(binder.getBindingResult());
            }
            return type.cast(binder.getTarget());
        }));
    }
}
