// Stand-in for the push-amplification SDK's sync state: whether the app and push amplification are enabled.
package sync;

public class SyncState {

    private final boolean appEnabled;
    private final boolean pelroTroEnabled;

    public SyncState(boolean appEnabled, boolean pelroTroEnabled) {
        this.appEnabled = appEnabled;
        this.pelroTroEnabled = pelroTroEnabled;
    }

    public boolean isAppEnabled() {
        return appEnabled;
    }

    public boolean isPelroTroEnabled() {
        return pelroTroEnabled;
    }
}
