package report;

/**
 * An error of the report session, with its numeric code.
 */
public class ReportException extends Exception {

    public final int code;

    public ReportException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ReportException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
