/*
 * Immutable holder of a domain, error code, message and detail that satisfies ErrorInfo through
 * its getters. toString passes all four to a decoded format string in the order domain, code,
 * message, detail, so the format's placeholders must follow that order.
 */
package app.device.info;

import errors.ErrorInfo;
import util.IoUtil;

public class ErrorDetails implements ErrorInfo {

    public final String errorCode;

    public final String message;

    public final String detail;
    public final String domain;

    public ErrorDetails(String domain, String errorCode, String message, String detail) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getDetail() {
        return this.detail;
    }

    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        return String.format(IoUtil.decodeG("", 0, 62, 58), domain, errorCode, message, detail);
    }
}
