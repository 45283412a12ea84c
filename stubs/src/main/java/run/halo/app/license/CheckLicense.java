// Stands in for the Halo platform's licence check. No licence is ever activated here: it always answers false.
package run.halo.app.license;

import reactor.core.publisher.Mono;

public enum CheckLicense {
    ;

    public static Mono<Boolean> hasLicensedMono(String product) {
        return Mono.just(false);
    }
}
