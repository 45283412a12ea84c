// Stands in for the Halo platform: helpers over extensions.
package run.halo.app.extension;

public enum ExtensionUtil {
    ;

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata().getDeletionTimestamp() != null;
    }
}
