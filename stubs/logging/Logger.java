// Stand-in for the marketing SDK's logger: writes to Android's log.
package logging;

import android.util.Log;

public final class Logger {

    private static final String TAG = "MoEngage";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
