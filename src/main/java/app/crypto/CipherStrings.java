package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class CipherStrings {

	private CipherStrings() {
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("CipherStrings.get", a, b, c);
	}
}
