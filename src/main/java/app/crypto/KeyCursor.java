package app.crypto;

import java.util.Enumeration;

/**
 * Walks the keys of a table: advance() moves to the next key and leaves it in current.
 */
public class KeyCursor {
	public Object current = null;
	public Enumeration source;

	public KeyCursor(Enumeration source) {
		this.source = source;
	}

	public boolean advance() {
		if (!source.hasMoreElements()) {
			return false;
		}
		current = source.nextElement();
		return true;
	}
}
