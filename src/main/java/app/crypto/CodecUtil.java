package app.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Plain byte, number and text conversions. */
public final class CodecUtil {

	private CodecUtil() {
	}

	// ---- bytes
	public static byte[] copyBytes(byte[] b) {
		return b == null ? null : b.clone();
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] subArray(byte[] b, int offset, int length) {
		return Arrays.copyOfRange(b, offset, offset + length);
	}

	public static boolean containsHighBit(byte[] b) {
		for (byte x : b) {
			if (x < 0) {
				return true;
			}
		}
		return false;
	}

	// ---- numbers
	/** v as n bytes, big-endian. */
	public static byte[] intToBytes(int v, int n) {
		byte[] out = new byte[n];
		for (int i = n - 1; i >= 0; i--, v >>>= 8) {
			out[i] = (byte) v;
		}
		return out;
	}

	/** v big-endian in as few bytes as hold it; one byte for 0..255, {0} for 0. */
	public static byte[] intToMinimalBytes(int v) {
		int n = 1;
		while (n < 4 && (v >>> (8 * n)) != 0) {
			n++;
		}
		return intToBytes(v, n);
	}

	/** The unsigned big-endian value of b[offset..offset+length), stopping at the end of b. */
	public static long readBigEndianBounded(byte[] b, int offset, int length) {
		long v = 0;
		for (int i = offset; i < offset + length && i < b.length; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	public static int readUnsignedBE(byte[] b, int offset, int length) {
		return (int) readBigEndianBounded(b, offset, length);
	}

	public static long parseHexInt(String s) {
		return Long.parseLong(s, 16);
	}

	public static long parseHexLong(String s) {
		return Long.parseUnsignedLong(s, 16);
	}

	public static String toHexString(int v) {
		return Integer.toHexString(v);
	}

	// ---- text
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String nullToEmptyString(String s) {
		return s == null ? "" : s;
	}

	public static boolean equalsIgnoreCaseText(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String substringOf(String s, int start, int end) {
		return s.substring(start, end);
	}

	public static String substringFrom(String s, int start) {
		return s.substring(start);
	}

	public static String substringBuilder(StringBuilder sb, int start, int end) {
		return sb.substring(start, end);
	}

	// ---- charsets
	public static byte[] toUtf8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytesLatin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String decodeUtf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String newStringFromBytes(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String newStringRange(byte[] b, int offset, int length) {
		return new String(b, offset, length, StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** s in the named charset; "" names the default charset. */
	public static byte[] getBytes(String s, String charset) throws UnsupportedEncodingException {
		return charset.isEmpty() ? s.getBytes() : s.getBytes(charset);
	}

	public static byte[] encodeWithCharset(String s, String charset) throws UnsupportedEncodingException {
		return s.getBytes(charset);
	}

	public static String decodeWithCharsetName(byte[] b, String charset) throws UnsupportedEncodingException {
		return new String(b, charset);
	}

	/** The tokens of s between any of the delimiter characters (empty tokens are skipped). */
	public static String[] splitTokensDefault(String s, String delimiters) {
		java.util.StringTokenizer tokens = new java.util.StringTokenizer(s, delimiters);
		String[] parts = new String[tokens.countTokens()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = tokens.nextToken();
		}
		return parts;
	}

	/** Writes v little-endian into out[off..off+len), zero-filled past its 8 bytes. */
	public static void writeLongLE(long v, byte[] out, int off, int len) {
		for (int i = 0; i < len; i++) {
			out[off + i] = (byte) (i < 8 ? v >>> (8 * i) : 0);
		}
	}
}
