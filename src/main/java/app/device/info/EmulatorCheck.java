package app.device.info;

import util.security.Identifiable;

/**
 * Identifies the emulator runtime check.
 */
public final class EmulatorCheck implements Identifiable {

    @Override
    public String getIdentifier() {
        return CheckFactory.emulatorCheckName;
    }
}
