package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class Labels {

	private Labels() {
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("Labels.decode", a, b, c);
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("Labels.get", a, b, c);
	}

	public static String label(int a, int b, int c) {
		return util.IoUtil.token("Labels.label", a, b, c);
	}

	public static String lookup(int a, int b, int c) {
		return util.IoUtil.token("Labels.lookup", a, b, c);
	}

	public static String message(int a, int b, int c) {
		return util.IoUtil.token("Labels.message", a, b, c);
	}

	public static String text(int a, int b, int c) {
		return util.IoUtil.token("Labels.text", a, b, c);
	}
}
