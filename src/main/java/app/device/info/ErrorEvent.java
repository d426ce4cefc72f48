package app.device.info;

import checks.ThreatInfo;

/**
 * An error of the dialog session, handed to the caller's callback.
 */
public class ErrorEvent implements ThreatInfo {

    public final String code;
    public final String message;

    public ErrorEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
