package app.util;

/**
 * Helpers of app.util. get is the hidden-string helper util.IoUtil.get under this package's name: it returns the
 * same opaque token, never the hidden text.
 */
public final class IoUtil {

	private IoUtil() {
	}

	public static String get(String s, int a, int b, int c) {
		return util.IoUtil.get(s, a, b, c);
	}

	/** A cursor over the keys of the table. */
	public static app.crypto.KeyCursor keys(java.util.Hashtable table) {
		return new app.crypto.KeyCursor(table.keys());
	}

	/** Stores value under the Integer key. */
	public static void put(java.util.Hashtable table, int key, Object value) {
		table.put(Integer.valueOf(key), value);
	}

	/** Sets buffer to length random bytes. */
	public static void fill(app.crypto.ByteAccumulator buffer, int length) {
		buffer.setBytes(app.crypto.CryptoFactory.randomBytes(length));
	}
}
