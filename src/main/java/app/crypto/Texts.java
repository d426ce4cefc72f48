package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class Texts {

	private Texts() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("Texts.decode", a, b, c);
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("Texts.get", a, b, c);
	}
}
