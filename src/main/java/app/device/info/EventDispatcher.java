package app.device.info;

import util.security.SecurityCallback;

/**
 * Hands error events to the caller's callback, when there is one.
 */
public class EventDispatcher {

    public final SecurityCallback callback;

    public EventDispatcher(SecurityCallback callback) {
        this.callback = callback;
    }

    public void dispatch(ErrorEvent event) {
        if (callback != null) {
            callback.onThreatFound(event);
        }
    }
}
