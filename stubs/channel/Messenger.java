// Stand-in for the Flutter engine's binary messenger: keeps each channel's handler and delivers calls to it.
package channel;

import java.util.HashMap;
import java.util.Map;

public class Messenger {

    private final Map<String, Channel.Handler> handlers = new HashMap<>();

    void setHandler(String channel, Channel.Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a call as the Dart side would; with no handler on that channel the reply is notImplemented. */
    public void send(String channel, Call call, Channel.Reply reply) {
        Channel.Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
