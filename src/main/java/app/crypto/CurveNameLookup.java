/*
 * Eight static methods share one shape: each forwards its three int arguments to util.IoUtil.token
 * with a fixed label naming this class and that method, so the label is the only token input that
 * differs between methods.
 */
package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class CurveNameLookup {

	/**
	 * The private constructor blocks instantiation from outside the class, leaving only the static
	 * methods.
	 */
	private CurveNameLookup() {
	}

	public static String decode(int a, int b, int c) {
		// A new method copied from this one needs its own label; otherwise its token input matches
		// decode's for equal a, b and c.
		return util.IoUtil.token("CurveNameLookup.decode", a, b, c);
	}

	public static String decodeLabel(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.decodeLabel", a, b, c);
	}

	public static String decodeMessage(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.decodeMessage", a, b, c);
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.get", a, b, c);
	}

	public static String getText(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.getText", a, b, c);
	}

	public static String lookup(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.lookup", a, b, c);
	}

	public static String message(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.message", a, b, c);
	}

	public static String text(int a, int b, int c) {
		return util.IoUtil.token("CurveNameLookup.text", a, b, c);
	}
}
