package app.crypto;

/** Checked failure of a crypto operation; the message is the reason. */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
