/*
 * Shared base for manual payment methods that never contact a payment gateway; the callback itself
 * confirms the payment. handleCallback reads the submitted form and requires a non-blank
 * outTradeNo and a PENDING session. It then records that value as the gateway trade number, moves
 * the session to AUTHORIZED and redirects the buyer to the order page. Every request counts as
 * supported on the PC web scene, and closing or reconciling completes without changing anything.
 */
package run.halo.app.ecommerce.payment;

import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.AUTHORIZED;
import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.PENDING;

import java.net.URI;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;

/**
 * Base class for manual payment providers. It does not interact with any real
 * payment gateway; the callback marks a pending session as authorized and
 * redirects to the order page.
 */
abstract class AbstractManualPaymentProvider implements PaymentMethodProvider {

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB);
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        // Returns true for any request, without looking at the exchange.
        return true;
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        return exchange.getFormData()
            .flatMap(formData -> {
                var outTradeNo = formData.getFirst("outTradeNo");
                if (!StringUtils.hasText(outTradeNo)) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.manualPayment.missingOutTradeNo",
                        null,
                        "Missing outTradeNo in callback"
                    ));
                }

                var session = context.session();
                // Only a PENDING session may move on, so a repeated callback for a session that is
                // already AUTHORIZED fails with a BadRequestException.
                if (!PENDING.equals(session.getStatus())) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.manualPayment.sessionNotPending",
                        null,
                        "Payment session is not pending"
                    ));
                }
                // These setters change only the session object held by the context.
                session.setGatewayTradeNo(outTradeNo);
                session.setStatus(AUTHORIZED);

                // The buyer is sent back with a 302 redirect to the order page, built from the
                // order code.
                var returnUrl = "/uc/shop/orders/" + context.order().getOrderCode();
                return ServerResponse.status(HttpStatus.FOUND)
                    .location(URI.create(returnUrl))
                    .build();
            });
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        // Both lifecycle hooks complete empty at once, because no gateway holds any state to close
        // or query.
        return Mono.empty();
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        return Mono.empty();
    }

}
