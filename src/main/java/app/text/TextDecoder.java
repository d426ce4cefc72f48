package app.text;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class TextDecoder {

	private TextDecoder() {
	}

	public static String decode(String s, int a, int b, int c) {
		return util.IoUtil.token("TextDecoder.decode", s, a, b, c);
	}
}
