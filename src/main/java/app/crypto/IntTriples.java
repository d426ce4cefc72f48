package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class IntTriples {

	private IntTriples() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("IntTriples.decode", a, b, c);
	}

	public static String formatTen(int a, int b, int c) {
		return util.IoUtil.token("IntTriples.formatTen", a, b, c);
	}
}
