/*
 * Reports CheckFactory.tamperCheckName as its identifier.
 */
package app.device.info;

import util.security.Identifiable;

public final class TamperCheck implements Identifiable {

    @Override
    public String getIdentifier() {
        return CheckFactory.tamperCheckName;
    }
}
