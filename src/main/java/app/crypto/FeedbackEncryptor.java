package app.crypto;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * The 64-bit block cipher of FeedbackBlockSpec in the base modes, encrypting. The code does not name
 * the algorithm; it is backed by the JDK's RC2 with feedbackSize as the effective key bits.
 */
public class FeedbackEncryptor extends JdkBlockCipher {
	public FeedbackEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize, int segmentBits) {
		super("RC2", key, new RC2ParameterSpec(feedbackSize), iv, 8, mode, padding, segmentBits, true);
	}
}
