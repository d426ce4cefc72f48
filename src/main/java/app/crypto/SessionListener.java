package app.crypto;

/** Events of a CryptoSession while it reads a message header. */
public interface SessionListener {
	void onEntry(String name, String value, int level);

	void onComplete(String cipherName, String algName);

	void onError(int code, String message);
}
