package run.halo.app.ecommerce.payment;

import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.ecommerce.entity.PaymentScene;

/**
 * Tells from the browser's User-Agent whether the customer pays on a phone or a computer.
 */
enum PaymentSceneDetector {
    /**
     * No constants, so it cannot be instantiated.
     */
    ;

    private static final Pattern MOBILE = Pattern.compile("Mobile|Android|iPhone|iPad|iPod",
        Pattern.CASE_INSENSITIVE);

    static PaymentScene detect(ServerWebExchange exchange) {
        var userAgent = exchange.getRequest().getHeaders().getFirst(HttpHeaders.USER_AGENT);
        // A missing User-Agent or no match counts as PC_WEB; find matches anywhere and ignores
        // case, so an iPad counts as mobile.
        return userAgent != null && MOBILE.matcher(userAgent).find()
            ? PaymentScene.MOBILE_WEB
            : PaymentScene.PC_WEB;
    }
}
