package app.device.info;

import util.security.Identifiable;

/**
 * Identifies the root detection check.
 */
public final class RootCheck implements Identifiable {

    @Override
    public String getIdentifier() {
        return CheckFactory.rootCheckName;
    }
}
