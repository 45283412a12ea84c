// Stands in for the Halo platform: the common type of the extensions kept in the extension store.
package run.halo.app.extension;

public interface Extension {

    Metadata getMetadata();

    void setMetadata(Metadata metadata);
}
