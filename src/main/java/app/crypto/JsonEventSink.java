package app.crypto;

/** Receives the text JsonWriter writes. */
public interface JsonEventSink {
	void appendText(String text);
}
