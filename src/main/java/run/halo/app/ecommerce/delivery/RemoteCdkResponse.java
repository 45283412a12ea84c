/*
 * Body expected from the remote CDK server for one generated code.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Instant;

public record RemoteCdkResponse(
    String code,
    String secret,
    Instant expireAt) {
}
