package app.crypto;

/** One open object or array of JsonWriter: kind 0 (object) starts expecting a key (1), kind 1 (array) a value (3). */
public class StackEntry {
	public int state;
	public int count = 0;

	public StackEntry(int kind) {
		this.state = (kind == 1) ? 3 : 1;
	}
}
