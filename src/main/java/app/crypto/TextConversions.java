package app.crypto;

import java.nio.charset.StandardCharsets;

/** Plain byte and text conversions (same work as CodecUtil's members of the same names). TextCodec extends it. */
public class TextConversions {

	public TextConversions() {
	}

	public static byte[] copyBytes(byte[] b) {
		return CodecUtil.copyBytes(b);
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return CodecUtil.bytesEqual(a, b);
	}

	public static byte[] subArray(byte[] b, int offset, int length) {
		return CodecUtil.subArray(b, offset, length);
	}

	public static long parseHexInt(String s) {
		return CodecUtil.parseHexInt(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrEmpty(String s) {
		return CodecUtil.isNullOrEmpty(s);
	}

	public static boolean equalsIgnoreCaseText(String a, String b) {
		return CodecUtil.equalsIgnoreCaseText(a, b);
	}

	public static String substringOf(String s, int start, int end) {
		return s.substring(start, end);
	}

	public static String newStringFromBytes(byte[] b) {
		return CodecUtil.newStringFromBytes(b);
	}

	public static byte[] toUtf8Bytes(String s) {
		return CodecUtil.toUtf8Bytes(s);
	}

	/** s in the default (one byte per char) encoding. */
	public static byte[] toBytesDefault(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- named charsets (TextCodec, KeyBundleStore)
	public static final String DEFAULT_CHARSET = "UTF-8";
	public static String charsetSecondary = "UTF-8";
	/** The charset of the Japanese-locale mode. */
	public static String charsetWide = "Shift_JIS";

	public static String decode(byte[] b, String charset) {
		return decodeWithCharset(b, 0, b.length, charset);
	}

	public static String decodeWithCharset(byte[] b, int offset, int length, String charset) {
		return new String(b, offset, length, java.nio.charset.Charset.forName(charset));
	}

	public static byte[] encodeWithCharset(String s, String charset) {
		return s.getBytes(java.nio.charset.Charset.forName(charset));
	}

	// ---- certificates

	/** The bytes as text, one char per byte. */
	public static String decodeRawString(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean namesMatch(String a, String b) {
		return CodecUtil.nameMatches(a, b);
	}

	/** True when every byte is printable ASCII or a tab/line break (the input is text). */
	public static boolean isStableBytes(byte[] b) {
		for (byte c : b) {
			if ((c < 0x20 || c > 0x7E) && c != 9 && c != 10 && c != 13) {
				return false;
			}
		}
		return b.length > 0;
	}

	/** Base64 text to bytes. */
	public static byte[] decodeUtf8Bytes(String text) {
		return CodecUtil.decodeUtf8Bytes(text);
	}

	/** Base64 text bytes to bytes (mode 1). */
	public static byte[] decodeMode1(byte[] text) {
		return CodecUtil.transformBytes(1, text, 0, text.length);
	}
}
