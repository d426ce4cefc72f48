package app.io;

import app.crypto.ByteAccumulator;
import app.crypto.ByteBuffer;
import app.crypto.StoreCertificate;
import app.crypto.KeyReader;
import app.crypto.CurveKey;
import app.crypto.KeyParams;
import app.crypto.LineList;
import app.crypto.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/** Helpers of CryptoSession: base64url text, key loading, the message parts, random bytes. */
public final class IoUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	private IoUtil() {
	}

	/** The certificate entry's key; 110 when it holds none that can be read. */
	public static KeyParams loadKey(StoreCertificate entry) {
		if (entry == null) {
			throw new ProtocolException(110, "no key");
		}
		KeyParams key = new KeyParams();
		try {
			key.material = (CurveKey) KeyReader.readKey(entry);
		} catch (Exception e) {
			throw new ProtocolException(e, 110, ProtocolException.describe(e));
		}
		return key;
	}

	public static boolean fileExists(String path) {
		return new java.io.File(path).exists();
	}

	/** Splits on '.', keeping empty parts. */
	public static void tokenize(String text, LineList out) {
		out.items.clear();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '.') {
				out.items.add(text.substring(start, i));
				start = i + 1;
			}
		}
	}

	/** Appends the bytes of base64url text (with or without padding); bad text is 101. */
	public static void decodeInto(String text, ByteAccumulator out) {
		try {
			out.append(Base64.getUrlDecoder().decode(text));
		} catch (IllegalArgumentException e) {
			throw new ProtocolException(101, "bad base64url: " + e.getMessage());
		}
	}

	/** Appends the base64url text (no padding) of data[off, off+len). */
	public static void appendRange(byte[] data, int off, int len, ByteAccumulator out) {
		byte[] part = java.util.Arrays.copyOfRange(data, off, off + len);
		out.appendText(Base64.getUrlEncoder().withoutPadding().encodeToString(part));
	}

	/** Replaces the content of out with the base64url text of data[0, n). */
	public static void setBase64Text(byte[] data, int n, ByteAccumulator out) {
		byte[] part = java.util.Arrays.copyOf(data, n);
		out.setText(Base64.getUrlEncoder().withoutPadding().encodeToString(part));
	}

	/** Sets out to n random bytes. */
	public static void randomBytes(ByteAccumulator out, int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		out.setContent(b);
	}

	/** Copies the configured key into out. */
	public static void copyKey(ByteBuffer key, int ivLen, ByteBuffer out) {
		out.setBytes(key.toBytes());
	}

	public static void readAll(InputStream in, ByteAccumulator out) {
		try {
			out.append(in.readAllBytes());
		} catch (IOException e) {
			throw new ProtocolException(e, 104, ProtocolException.describe(e));
		}
	}

	/** The JCA digest name of a hash id: 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512. */
	public static String nameForId(int id) {
		switch (id) {
			case 1:
				return "SHA-224";
			case 2:
				return "SHA-256";
			case 3:
				return "SHA-384";
			case 4:
				return "SHA-512";
			default:
				return "SHA-1";
		}
	}

	/** The bytes of a label text (UTF-8). */
	public static void labelBytes(String text, ByteAccumulator out) {
		out.setContent(text.getBytes(StandardCharsets.UTF_8));
	}
}
