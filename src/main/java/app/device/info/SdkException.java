/*
 * Turns a ReportException into a BaseException whose inner RuntimeException carries the report's
 * message and code. The inner exception gets the report's own cause, not the report itself, so the
 * ReportException does not appear in the cause chain.
 */
package app.device.info;

import exceptions.BaseException;
import report.ReportException;

/**
 * Wraps a {@link ReportException}, appending its code to the message.
 */
public class SdkException extends BaseException {

    public SdkException(ReportException cause) {
        // For example, message "timeout" with code 42 gives "timeout [42]".
        super(new RuntimeException(new StringBuilder()
                .append(cause.getMessage())
                .append(" [")
                .append(cause.code)
                .append("]")
                .toString(), cause.getCause()));
    }

    public SdkException(String prefix, ReportException cause) {
        // With prefix "init", the same report gives "init", a tab, then "timeout [42]".
        super(new RuntimeException(new StringBuilder()
                .append(prefix)
                .append("\t")
                .append(cause.getMessage())
                .append(" [")
                .append(cause.code)
                .append("]")
                .toString(), cause.getCause()));
    }
}
