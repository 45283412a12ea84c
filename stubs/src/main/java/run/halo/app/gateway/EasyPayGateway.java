// Stands in for the EasyPay (ZPay) payment gateway, a billing service not rebuilt here. The running program serves it
// under /easypay, so a payment method's serverUrl can be http://localhost:PORT/easypay. mapi.php records a trade and
// answers a QR-code link for it; api.php?act=order reports a recorded trade, always unpaid: nothing here pays a trade.
package run.halo.app.gateway;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@Configuration(proxyBeanMethods = false)
class EasyPayGateway {

    private final Map<String, Map<String, Object>> tradesByOutTradeNo = new ConcurrentHashMap<>();

    @Bean
    RouterFunction<ServerResponse> easyPayGatewayRoutes() {
        return RouterFunctions.route()
            .POST("/easypay/mapi.php", this::createTrade)
            .GET("/easypay/api.php", this::queryTrade)
            .build();
    }

    private Mono<ServerResponse> createTrade(ServerRequest request) {
        // The sign and sign_type fields are never checked here, whereas an EasyPay gateway turns
        // down a request whose MD5 signature does not match the merchant key.
        return request.formData().flatMap(form -> {
            var outTradeNo = form.getFirst("out_trade_no");
            var money = form.getFirst("money");
            if (outTradeNo == null || money == null) {
                return ServerResponse.ok().bodyValue(Map.of("code", -1, "msg", "out_trade_no and money are required"));
            }
            var trade = tradesByOutTradeNo.computeIfAbsent(outTradeNo, key -> Map.of(
                "trade_no", UUID.randomUUID().toString().replace("-", ""),
                "out_trade_no", outTradeNo,
                "pid", String.valueOf(form.getFirst("pid")),
                "type", String.valueOf(form.getFirst("type")),
                "name", String.valueOf(form.getFirst("name")),
                "money", money,
                "addtime", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
            var link = request.uriBuilder().replacePath("/easypay/pay/" + trade.get("trade_no")).replaceQuery(null)
                .build().toString();
            return ServerResponse.ok().bodyValue(Map.of("code", 1, "msg", "succ",
                "trade_no", trade.get("trade_no"), "qrcode", link, "img", link));
        });
    }

    private Mono<ServerResponse> queryTrade(ServerRequest request) {
        // Neither pid nor key is checked in this stub, while EasyPay's order query asks for the
        // merchant's pid and key.
        var trade = request.queryParam("out_trade_no").map(tradesByOutTradeNo::get);
        if (!"order".equals(request.queryParam("act").orElse(null)) || trade.isEmpty()) {
            return ServerResponse.ok().bodyValue(Map.of("code", -1, "msg", "trade not found"));
        }
        var answer = new HashMap<String, Object>(trade.get());
        answer.put("code", 1);
        answer.put("msg", "succ");
        answer.put("status", 0);
        return ServerResponse.ok().bodyValue(answer);
    }
}
