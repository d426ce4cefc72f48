package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 64-bit block cipher of FeedbackBlockSpec in the base modes, encrypting. The code does not name
 * the algorithm; it is backed by the JDK's RC2 with feedbackSize as the effective key bits.
 */
public class FeedbackEncryptor extends BlockCipherBase {
	public Cipher forward;
	public Cipher inverse;

	public FeedbackEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize, int segmentBits) {
		super(iv, 8, 8, mode, padding, segmentBits);
		forEncryption = true;
		forward = newCipher(key, feedbackSize, Cipher.ENCRYPT_MODE);
		inverse = newCipher(key, feedbackSize, Cipher.DECRYPT_MODE);
		ready = true;
	}

	public static Cipher newCipher(byte[] key, int feedbackSize, int opmode) {
		try {
			Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");
			cipher.init(opmode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(feedbackSize));
			return cipher;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void processBlock() {
		try {
			(forEncryption || mode == 3 || mode == 4 || mode == 6 ? forward : inverse).doFinal(block, 0, 8, block, 0);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
}
