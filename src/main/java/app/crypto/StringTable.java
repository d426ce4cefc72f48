package app.crypto;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class StringTable {

	private StringTable() {
	}

	public static String get(int a, int b, int c) {
		return util.IoUtil.token("StringTable.get", a, b, c);
	}

	public static String decode(int a, int b, int c) {
		return util.IoUtil.token("StringTable.decode", a, b, c);
	}

	public static String decodeAlternate(int a, int b, int c) {
		return util.IoUtil.token("StringTable.decodeAlternate", a, b, c);
	}

	public static String lookup(int a, int b, int c) {
		return util.IoUtil.token("StringTable.lookup", a, b, c);
	}

	public static String lookupAlt(int a, int b, int c) {
		return util.IoUtil.token("StringTable.lookupAlt", a, b, c);
	}

	public static String text(int a, int b, int c) {
		return util.IoUtil.token("StringTable.text", a, b, c);
	}
}
