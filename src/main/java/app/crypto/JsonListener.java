/*
 * Adds a numbered-message callback to the JsonWriter text sink.
 */
package app.crypto;

/**
 * Receives both the JSON text and the coded messages.
 */
public interface JsonListener extends JsonEventSink {
	void onMessage(int code, String message);
}
