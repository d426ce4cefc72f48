package app.device.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Sessions waiting for the user; a dialog may open the challenge screen when none other is waiting.
 */
public final class SessionRegistry {

    public static final List<Object> entries = new ArrayList<>();

    private SessionRegistry() {
    }

    /** True when the given session may go on: nothing else waits, or it is the first one waiting. */
    public static boolean confirm(Object session) {
        return entries.isEmpty() || entries.get(0) == session;
    }
}
