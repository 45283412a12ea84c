// Stands in for the Halo platform: the API group and version a custom endpoint is mounted under.
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        // A string with no slash throws here. Halo gives it an empty group.
        var slash = apiVersion.lastIndexOf('/');
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }
}
