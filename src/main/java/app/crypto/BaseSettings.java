package app.crypto;

import java.util.Vector;

/** Header members kept as they were read: NamedEntry(name, value, level). */
public class BaseSettings {
	public Vector extraList = new Vector();

	public static void addEntry(Vector list, String name, String value, int level) {
		list.add(new NamedEntry(name, value, level, 0));
	}
}
