package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class CodecStrings {

	private CodecStrings() {
	}

	public static String lookup(int a, int b, int c) {
		return util.IoUtil.token("CodecStrings.lookup", a, b, c);
	}
}
