// Stand-in for the push-amplification SDK's stored meta: whether sync is enabled.
package meta;

public class PushAmpMeta {

    private final boolean syncEnabled;

    public PushAmpMeta(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }
}
