/*
 * The RC2-backed FeedbackEncryptor with the same arguments, but with forEncryption cleared after
 * construction.
 */
package app.crypto;

/** The decrypting twin of FeedbackEncryptor. */
public class FeedbackDecryptor extends FeedbackEncryptor {
	public FeedbackDecryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize, int segmentBits) {
		super(key, iv, mode, padding, feedbackSize, segmentBits);
		forEncryption = false;
	}
}
