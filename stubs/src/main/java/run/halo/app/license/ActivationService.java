// Stands in for the Halo platform's licence activation. It never reports an activation.
package run.halo.app.license;

import org.springframework.stereotype.Component;

@Component
public class ActivationService {
}
