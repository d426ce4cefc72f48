/*
 * Describes a block cipher with a fixed 128-bit key and 64-bit blocks, IVs and feedback. It passes
 * the feedback size on to the FeedbackEncryptor or FeedbackDecryptor it builds.
 */
package app.crypto;

public class FeedbackBlockSpec extends BlockCipher {
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) {
		return new FeedbackEncryptor(key, iv, modeIndex, direction, feedbackSize, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) {
		return new FeedbackDecryptor(key, iv, modeIndex, direction, feedbackSize, blockSize);
	}

	@Override
	public void generateIv() {
		setIv(CryptoFactory.randomBytes(ivSize / 8));
	}

	@Override
	public void generateKey() {
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's 64 replaces this 0.
	 */
	public int feedbackSize = 0;

	public FeedbackBlockSpec() {
		keySizes = new SizeRange[1];
		keySizes[0] = new SizeRange(128, 128, 0);
		ivSizes = new SizeRange[1];
		ivSizes[0] = new SizeRange(64, 64, 0);
		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		feedbackSize = 64;
		modeIndex = 1;
		direction = 1;
	}
}
