// Stand-in for the Capgo updater's bundle record (see README): a downloaded bundle's id and version.
package ee.forgr.capacitor_updater;

public class BundleInfo {
    private final String id;
    private final String version;

    public BundleInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }
}
