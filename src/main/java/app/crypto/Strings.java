package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class Strings {

	private Strings() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("Strings.decode", a, b, c);
	}
}
