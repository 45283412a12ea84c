/*
 * Fulfils an order item whose delivery type is CDK, in one of two ways chosen by the config's
 * generator. The predefined path asks CdkService to allocate stored codes for the item's variant
 * and quantity. The remote path posts the order item to a configured URL once per unit and saves
 * each returned code and secret as a sold Cdk. A wrong config type or an unknown generator comes
 * back as an error Mono rather than being thrown.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.service.CdkService;

@Slf4j
@Component
@RequiredArgsConstructor
class CdkDeliveryHandler implements VirtualDeliveryHandler {

    private final CdkService cdkService;
    private final WebClient webClient = WebClient.builder().build();

    /**
     * Supplies the UTC soldAt timestamp for remotely generated codes.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType) {
        return VirtualDeliveryConfig.DeliveryType.CDK.equals(deliveryType);
    }

    @Override
    public Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData) {
        if (configData instanceof CdkDeliveryConfig cdkConfig) {
            var generator = cdkConfig.getGenerator();
            if (CdkDeliveryConfig.CdkGenerator.PREDEFINED.equals(generator)) {
                var productVariantId = orderItem.getProductVariantId();
                // The allocated elements are collected only so the log can report their count.
                // then() drops the result, so callers see just completion or the service's error.
                return this.cdkService.allocateCdks(
                        productVariantId,
                        orderItem.getId(),
                        orderItem.getOrderId(),
                        orderItem.getQuantity())
                    .collectList()
                    .doOnNext(cdkIds -> {
                        log.info("Allocated {} CDKs for order item {}", cdkIds.size(),
                            orderItem.getId());
                    })
                    .delayUntil(ignored -> Mono.empty())
                    .then();
            } else if (CdkDeliveryConfig.CdkGenerator.REMOTE.equals(generator)) {
                var remoteServerConfig = cdkConfig.getRemoteServerConfig();
                var url = remoteServerConfig.url();
                // concatMap sends one request per unit, each after the previous save, so a
                // quantity of 3 makes three POSTs. A quantity of 0 makes none and completes at
                // once, and a negative one makes Flux.range throw.
                return Flux.range(0, orderItem.getQuantity()).concatMap(i -> this.webClient.post()
                    .uri(url)
                    .headers(headers -> {
                        var token = remoteServerConfig.token();
                        // The bearer header is added only when the token has non-whitespace text,
                        // so a blank token sends the request without authorization.
                        if (StringUtils.hasText(token)) {
                            headers.setBearerAuth(token);
                        }
                    })
                    .bodyValue(orderItem)
                    .retrieve()
                    .bodyToMono(RemoteCdkResponse.class)
                    .flatMap(response -> {
                        // The code is stored directly as SOLD, stamped with the clock's current
                        // instant and tied to this item, its order and its variant.
                        var cdk = Cdk.builder()
                            .code(response.code())
                            .secret(response.secret())
                            .status(Cdk.CdkStatus.SOLD)
                            .orderItemId(orderItem.getId())
                            .orderId(orderItem.getOrderId())
                            .soldAt(this.clock.instant())
                            .productVariantId(orderItem.getProductVariantId())
                            .build();
                        return this.cdkService.saveCdk(cdk);
                    }))
                    .doOnNext(cdk -> log.info("Remote CDK allocated for order item {}",
                        orderItem.getId()))
                    .then();
            } else {
                // Also reached for a null generator, which appears as "null" in the message.
                return Mono.error(
                    new IllegalArgumentException("Unsupported CDK generator: " + generator));
            }
        } else {
            return Mono.error(
                new IllegalArgumentException("Invalid config type for CDK delivery: " +
                    (configData != null ? configData.getClass().getName() : "null")));
        }
    }
}
