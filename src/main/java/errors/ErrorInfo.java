/*
 * Read-only error view: message, detail and an error code held as text.
 */
package errors;

public interface ErrorInfo {

    String getMessage();

    String getDetail();

    String getErrorCode();
}
