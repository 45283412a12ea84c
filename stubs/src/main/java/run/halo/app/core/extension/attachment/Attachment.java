// Stands in for the Halo platform: an uploaded file, kept in the extension store with the address it is served at.
package run.halo.app.core.extension.attachment;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class Attachment implements Extension {

    private Metadata metadata;

    private String permalink;
}
