package util;

/**
 * The helpers that stand for the code's hidden strings. Each returns an opaque token made of the method name and
 * its arguments, such as {@code getString(1,2,3)}: never the hidden text itself.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /** The token for a hidden-string call: the name and the arguments, e.g. {@code decodeB(8,4,33)}. */
    public static String token(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
        }
        return sb.append(')').toString();
    }

    public static String getString(int a, int b, int c) {
        return token("getString", a, b, c);
    }

    public static String get(String s, int a, int b, int c) {
        return token("get", s, a, b, c);
    }

    public static String decode(String s, int a, int b, int c) {
        return token("decode", s, a, b, c);
    }

    public static String text(String s, int a, int b, int c) {
        return token("text", s, a, b, c);
    }

    public static String format(String s, int a, int b, int c) {
        return token("format", s, a, b, c);
    }

    //----- the security SDK's hidden strings -----//

    public static String decodeA(int a, int b, int c) {
        return token("decodeA", a, b, c);
    }

    public static String decodeB(int a, int b, int c) {
        return token("decodeB", a, b, c);
    }

    public static String decodeC(int a, int b, int c) {
        return token("decodeC", a, b, c);
    }

    public static String decodeD(int a, int b, int c) {
        return token("decodeD", a, b, c);
    }

    public static String decodeE(int a, int b, int c) {
        return token("decodeE", a, b, c);
    }

    public static String decodeF(int a, int b, int c) {
        return token("decodeF", a, b, c);
    }

    public static String decodeG(String s, int a, int b, int c) {
        return token("decodeG", s, a, b, c);
    }

    public static String decodeH(int a, int b, int c) {
        return token("decodeH", a, b, c);
    }

    /** The intent of the security SDK's challenge screen, inside the calling app. */
    public static android.content.Intent buildIntent(android.content.Context context) {
        return new android.content.Intent("app.device.info.CHALLENGE").setPackage(context.getPackageName());
    }

    //----- file, hex text and random helpers (StreamCipher) -----//

    public static boolean fileExists(String path) {
        return new java.io.File(path).exists();
    }

    public static long fileLength(String path) {
        return new java.io.File(path).length();
    }

    /** Appends the hex text of data[0..length) to out. */
    public static void encodeTo(byte[] data, int length, app.crypto.ByteAccumulator out) {
        out.append(java.util.HexFormat.of().formatHex(data, 0, length));
    }

    /** Appends the bytes of hex text to out. */
    public static void decodeTo(String text, app.crypto.ByteAccumulator out) {
        out.append(java.util.HexFormat.of().parseHex(text.trim()));
    }

    public static boolean isValidEncoding(String text) {
        String t = text.trim();
        if (t.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < t.length(); i++) {
            if (!isValidChar(t.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for a hex digit. */
    public static boolean isValidChar(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Sets out to length random bytes. */
    public static void fillRandom(app.crypto.ByteAccumulator out, int length) {
        out.setBytes(app.crypto.CryptoFactory.randomBytes(length));
    }
}
