// Stand-in for the marketing SDK's string and time utilities.
package utils;

public final class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
