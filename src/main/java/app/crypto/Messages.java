package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class Messages {

	private Messages() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("Messages.decode", a, b, c);
	}

	public static String detail(int a, int b, int c) {
		return util.IoUtil.token("Messages.detail", a, b, c);
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("Messages.get", a, b, c);
	}

	public static String getCharsetName(int a, int b, int c) {
		return util.IoUtil.token("Messages.getCharsetName", a, b, c);
	}

	public static String text(int a, int b, int c) {
		return util.IoUtil.token("Messages.text", a, b, c);
	}
}
