/*
 * Callbacks that report the start, the attributes and the end of named items, each with its depth.
 */
package app.crypto;

public interface Visitor {
	public void onStart(int depth, String name);

	public void onAttribute(int depth, String name, String value);

	public void onEnd(int depth, String name);
}
