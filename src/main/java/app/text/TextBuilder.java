/*
 * Static helpers that wrap a string in a new StringBuilder, append text or an exception's message
 * to a builder, and turn text into a ByteAccumulator. Several are aliases: newBuilder, withText,
 * start, create and open do the same; join calls concat; appendMessage and appendError call
 * formatError; tokenize calls toAccumulator.
 */
package app.text;

import app.crypto.ByteAccumulator;

/** Plain text-building helpers. */
public final class TextBuilder {

	private TextBuilder() {
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	public static StringBuilder withText(String s) {
		return new StringBuilder(s);
	}

	public static StringBuilder start(String s) {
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

	public static String concat(StringBuilder sb, String a, String b) {
		// Appends to the caller's builder, so the builder keeps a and b afterwards and a second
		// call with the same builder repeats the earlier text.
		return sb.append(a).append(b).toString();
	}

	public static String join(StringBuilder sb, String a, String b) {
		return concat(sb, a, b);
	}

	/** The builder's text followed by the exception's message. */
	public static String formatError(Exception e, StringBuilder sb) {
		// A null message is appended as the text "null" by StringBuilder.append.
		return sb.append(e.getMessage()).toString();
	}

	public static String appendMessage(Exception e, StringBuilder sb) {
		return formatError(e, sb);
	}

	public static String appendError(Exception e, StringBuilder sb) {
		return formatError(e, sb);
	}

	/** The text as a ByteAccumulator (one byte per char). */
	public static ByteAccumulator toAccumulator(String s) {
		ByteAccumulator acc = new ByteAccumulator();
		acc.setText(s);
		return acc;
	}

	public static ByteAccumulator tokenize(String s) {
		return toAccumulator(s);
	}
}
