package app.strings;

/** Plain text-building helpers. */
public final class TextBuilder {

	private TextBuilder() {
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	public static String concat(StringBuilder sb, String a, String b) {
		return sb.append(a).append(b).toString();
	}
}
