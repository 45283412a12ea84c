// Stands in for the Halo platform: a user of the site.
package run.halo.app.core.extension;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class User implements Extension {

    private Metadata metadata;

    private Spec spec;

    @Data
    public static class Spec {

        private String displayName;

        private String email;

        private String phone;

        private String avatar;
    }
}
