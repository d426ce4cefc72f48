/*
 * An IllegalArgumentException whose message puts the given text between two pooled strings.
 */
package app.crypto;

import app.text.TextPool;

public class BadValueException extends IllegalArgumentException {
	public BadValueException(String expect) {
		super(TextPool.text("", 0, 10, 109) + expect + TextPool.text("", 10, 16, 63));
	}
}
