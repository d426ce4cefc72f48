package app.crypto;

import java.util.HashMap;

/** Hands out one String instance per distinct name. */
public class NameCache {
	public HashMap<String, String> names = new HashMap<>();

	public String intern(StringBuilder sb, int start, int end) {
		String name = sb.substring(start, end);
		String known = names.putIfAbsent(name, name);
		return known == null ? name : known;
	}
}
