// Stand-in for the marketing SDK's in-app module: keeps the sync-required flag.
package helpers;

public class InAppModule {

    private static final InAppModule instance = new InAppModule();

    public boolean syncRequired;

    public static InAppModule getInstance() {
        return instance;
    }

    public void setSyncRequired(boolean syncRequired) {
        this.syncRequired = syncRequired;
    }
}
