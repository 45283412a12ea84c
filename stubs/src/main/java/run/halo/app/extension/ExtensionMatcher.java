// Stands in for the Halo platform: selects the extensions a controller reacts to.
package run.halo.app.extension;

@FunctionalInterface
public interface ExtensionMatcher {

    boolean match(Extension extension);
}
