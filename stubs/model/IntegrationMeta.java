// Stand-in for the marketing SDK's integration record: which framework and plugin version drive the SDK.
package model;

public class IntegrationMeta {

    public final String framework;
    public final String version;

    public IntegrationMeta(String framework, String version) {
        this.framework = framework;
        this.version = version;
    }

    @Override
    public String toString() {
        return "IntegrationMeta{" + framework + ", " + version + "}";
    }
}
