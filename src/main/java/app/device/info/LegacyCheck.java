/*
 * Reports CheckFactory.debugCheckName as its identifier.
 */
package app.device.info;

import util.security.Identifiable;

public final class LegacyCheck implements Identifiable {

    @Override
    public String getIdentifier() {
        return CheckFactory.debugCheckName;
    }
}
