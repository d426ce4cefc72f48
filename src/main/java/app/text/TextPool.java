package app.text;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class TextPool {

	private TextPool() {
	}

	public static String text(String s, int a, int b, int c) {
		return util.IoUtil.token("TextPool.text", s, a, b, c);
	}
}
