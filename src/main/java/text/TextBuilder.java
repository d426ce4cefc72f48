package text;

/** Plain text-building helpers. */
public final class TextBuilder {

	private TextBuilder() {
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	public static StringBuilder create(String s) {
		return new StringBuilder(s);
	}

	public static StringBuilder open(String s) {
		return new StringBuilder(s);
	}

	/** prefix put before s. */
	public static String pad(String prefix, String s) {
		return prefix + s;
	}

	/** The builder's text followed by the exception's message. */
	public static String appendError(Exception e, StringBuilder sb) {
		return sb.append(e.getMessage()).toString();
	}
}
