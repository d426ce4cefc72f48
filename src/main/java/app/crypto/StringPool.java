package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class StringPool {

	private StringPool() {
	}

	public static String formatFive(int a, int b, int c) {
		return util.IoUtil.token("StringPool.formatFive", a, b, c);
	}
}
