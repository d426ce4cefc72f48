package app.crypto;

import java.nio.charset.StandardCharsets;

/** Helpers of the app.crypto package (other members are added by the parts that use them). */
public final class IoUtil {

	private IoUtil() {
	}

	/** The bytes as a string of the same length (one char per byte), for comparing encodings. */
	public static String bytesToString(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
