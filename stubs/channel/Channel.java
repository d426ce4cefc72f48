// Stand-in for the Flutter engine's MethodChannel: a named channel on a Messenger with one call handler.
package channel;

public class Channel {

    private final Messenger messenger;
    private final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public interface Handler {
        void onMethodCall(Call call, Reply reply);
    }

    public interface Reply {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }
}
