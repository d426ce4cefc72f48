package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class StringDecoder {

	private StringDecoder() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("StringDecoder.decode", a, b, c);
	}

	public static String decodeAlt(int a, int b, int c) {
		return util.IoUtil.token("StringDecoder.decodeAlt", a, b, c);
	}

	public static String message(int a, int b, int c) {
		return util.IoUtil.token("StringDecoder.message", a, b, c);
	}

	public static String text(int a, int b, int c) {
		return util.IoUtil.token("StringDecoder.text", a, b, c);
	}
}
