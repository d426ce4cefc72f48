/*
 * Callback that takes a numeric code and a message text.
 */
package app.crypto;

public interface MessageHandler {
	void onMessage(int code, String message);
}
