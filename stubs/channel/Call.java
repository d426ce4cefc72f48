// Stand-in for the Flutter engine's MethodCall: a method name and its map of arguments.
package channel;

import java.util.Map;

public class Call {

    public final String method;
    private final Map<String, Object> arguments;

    public Call(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
