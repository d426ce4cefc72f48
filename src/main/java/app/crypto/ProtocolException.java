/*
 * Runtime error that carries a numeric code next to its message; causes that are not
 * ProtocolException get code 700.
 */
package app.crypto;

import java.net.UnknownHostException;

public class ProtocolException extends RuntimeException {
   public int code = 0;

    public ProtocolException(int code, String message) {
        super(message, null);
        this.code = code;
    }

    public ProtocolException(String message) {
        this(0, message);
    }

   public ProtocolException(Throwable cause) {
      // A wrapped ProtocolException keeps its own message; other causes get a fixed prefix plus
      // describe(cause).
      this(cause, cause instanceof ProtocolException ? ((ProtocolException)cause).getMessage() : app.util.IoUtil.get("", 23, 14, 31) + describe(cause));
   }

   public ProtocolException(Throwable cause, String message) {
      this(cause, cause instanceof ProtocolException ? ((ProtocolException)cause).code : 700, message);
   }

   public ProtocolException(Throwable cause, int code, String message) {
      super(message, cause);
      this.code = code;
   }

   public static int getCode(Throwable error) {
      return error instanceof ProtocolException ? ((ProtocolException)error).code : 700;
   }

   public static String describe(Throwable error) {
      // Only UnknownHostException gets an extra prefix; other errors return their plain message,
      // which may be null.
      return error instanceof UnknownHostException ? app.util.IoUtil.get("", 0, 23, 98) + error.getMessage() : error.getMessage();
   }
}
