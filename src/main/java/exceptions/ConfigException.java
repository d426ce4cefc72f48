/*
 * Unchecked BaseException built only from a message, never from a cause.
 */
package exceptions;

public class ConfigException extends BaseException {

    public ConfigException(String message) {
        super(message);
    }
}
