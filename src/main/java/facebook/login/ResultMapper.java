/*
 * Builds the status maps for the three login outcomes: one shared map for a cancelled login, and a
 * fresh map for an error message or a logged-in access token.
 */
package facebook.login;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import auth.LoginOutcome;

/**
 * Turns a login outcome into the map sent back over the channel.
 */
class ResultMapper {

    /**
     * Collections.singletonMap is immutable, so this one shared instance is handed out unchanged
     * and callers cannot add entries to it.
     */
    static final Map<String, Object> cancelled = Collections.singletonMap("status", "cancelledByUser");

    static Map<String, Object> fromError(final String error) {
        final Map<String, Object> map = new HashMap<>();
        map.put("status", "error");
        map.put("errorMessage", error);
        return map;
    }

    static Map<String, Object> fromResult(final LoginOutcome result) {
        final Map<String, Object> map = new HashMap<>();
        map.put("status", "loggedIn");
        map.put("accessToken", result.getAccessToken());
        return map;
    }
}
