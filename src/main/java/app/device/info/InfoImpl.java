/*
 * Immutable holder for a session's result values, offered through the Info interface; each field
 * is set once by the constructor, in argument order.
 */
package app.device.info;

import util.security.Info;

public class InfoImpl implements Info {

    public final String deviceId;
    public final String passMark;
    public final String timeStamp;
    public final String ownerId;
    public final String sessionId;
    public final String subtitle;
    public final String userInput;

    public InfoImpl(String deviceId, String passMark, String timeStamp, String ownerId, String sessionId,
            String subtitle, String userInput) {
        this.deviceId = deviceId;
        this.passMark = passMark;
        this.timeStamp = timeStamp;
        this.ownerId = ownerId;
        this.sessionId = sessionId;
        this.subtitle = subtitle;
        this.userInput = userInput;
    }
}
