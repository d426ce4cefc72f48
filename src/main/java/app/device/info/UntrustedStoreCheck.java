/*
 * Reports CheckFactory.debugEnabledCheckName as its identifier.
 */
package app.device.info;

import util.security.Identifiable;

public final class UntrustedStoreCheck implements Identifiable {

    @Override
    public String getIdentifier() {
        return CheckFactory.debugEnabledCheckName;
    }
}
