// Stands in for the Halo platform: the groups of the system settings.
package run.halo.app.infra;

import lombok.Data;

public class SystemSetting {

    @Data
    public static class Basic {

        private boolean loginRequiredForAccess;
    }
}
