/*
 * Unchecked BaseException with no message; it has only the default constructor.
 */
package exceptions;

public class AlreadyInitException extends BaseException {
}
