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

	/** An unknown charset name throws (unchecked) IllegalCharsetNameException/UnsupportedCharsetException. */
	public static String decodeWithCharsetName(byte[] b, String charset) {
		return new String(b, java.nio.charset.Charset.forName(charset));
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

	/** Decodes text bytes: mode 1 Base64, mode 8 hex. */
	public static byte[] decodeWithMode(int mode, byte[] text) {
		return transformBytes(mode, text, 0, text.length);
	}

	/** Decodes text[offset..offset+length): mode 1 Base64 (MIME, line breaks allowed), mode 8 hex. */
	public static byte[] transformBytes(int mode, byte[] text, int offset, int length) {
		String s = new String(text, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		switch (mode) {
			case 1:
				return java.util.Base64.getMimeDecoder().decode(s);
			case 8:
				return java.util.HexFormat.of().parseHex(s);
			default:
				throw new IllegalArgumentException("decode mode " + mode);
		}
	}

	// ---- certificates and keys

	/** Base64 text (line breaks allowed) to bytes. */
	public static byte[] decodeUtf8Bytes(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.trim());
	}

	/** DER in a PEM block under the given label. */
	public static byte[] wrapWithMarkers(byte[] der, String label) {
		String body = java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
		return toBytesLatin("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n");
	}

	/** Splits s at each occurrence of delimiter; keepEmpty keeps empty parts, trim trims each part. */
	public static String[] splitWithFlags(String s, String delimiter, boolean keepEmpty, boolean trim) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		while (true) {
			int end = s.indexOf(delimiter, start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			if (trim) {
				part = part.trim();
			}
			if (keepEmpty || part.length() > 0) {
				parts.add(part);
			}
			if (end < 0) {
				break;
			}
			start = end + delimiter.length();
		}
		return (String[]) parts.toArray(new String[0]);
	}

	public static String[] splitTokens(String s, String delimiter, boolean trim) {
		return splitWithFlags(s, delimiter, true, trim);
	}

	/** Text to its bytes (one byte per char). */
	public static byte[] parseBytes(String text) {
		return toBytesLatin(text);
	}

	/** Two distinguished names are the same name (canonical comparison); other text compares ignoring case. */
	public static boolean nameMatches(String a, String b) {
		try {
			return new javax.security.auth.x500.X500Principal(a).equals(new javax.security.auth.x500.X500Principal(b));
		} catch (IllegalArgumentException e) {
			return a.equalsIgnoreCase(b);
		}
	}

	/** A suffix that makes a generated name unique. */
	public static String idSuffix() {
		return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new java.util.Random().nextInt() & 0xFFFF);
	}

	/** The bytes as text (one char per byte), trimmed. */
	public static String decodeTrimmedString(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1).trim();
	}

	/** Input bytes as text (one char per byte) for matching. */
	public static String decodeArmored(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** True when the bytes are one well-formed DER element. */
	public static boolean inspectBytes(byte[] b) {
		return DerNode.isWellFormed(b);
	}

	/** The bytes followed by the text's bytes (one byte per char). */
	public static byte[] concatBytes(byte[] a, String text) {
		byte[] t = toBytesLatin(text);
		byte[] out = java.util.Arrays.copyOf(a, a.length + t.length);
		System.arraycopy(t, 0, out, a.length, t.length);
		return out;
	}

	/** Text in mode 8 (hex, as decodeWithMode) to bytes (UdpChannel's send-data option). */
	public static byte[] decodeMode8Bytes(String text) {
		return decodeWithMode(8, text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
