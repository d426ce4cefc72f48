/*
 * Unchecked BaseException taking only a message; callers need not declare it.
 */
package exceptions;

public class NotInitException extends BaseException {

    public NotInitException(String message) {
        super(message);
    }
}
