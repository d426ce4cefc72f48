package support;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class CryptoSupport {

	private CryptoSupport() {
	}

	public static String message(String s, int a, int b, int c) {
		return util.IoUtil.token("CryptoSupport.message", s, a, b, c);
	}
}
