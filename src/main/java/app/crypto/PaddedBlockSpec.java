/*
 * Describes a block cipher with 128-bit blocks and IVs and keys of 128 to 256 bits, defaulting to
 * 256. It builds a TableEncryptor for encryption and a TableAeadCipher for decryption.
 */
package app.crypto;

public class PaddedBlockSpec extends BlockCipher {
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) {
		return new TableEncryptor(key, iv, modeIndex, direction, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) {
		return new TableAeadCipher(key, iv, modeIndex, direction, blockSize);
	}

	@Override
	public void generateIv() {
		setIv(CryptoFactory.randomBytes(ivSize / 8));
	}

	@Override
	public void setKey(byte[] data) {
		super.setKey(data);
	}

	@Override
	public void generateKey() {
		// keySize is in bits, so the default yields 32 random bytes.
		super.setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	public PaddedBlockSpec() {
		ivSizes = new SizeRange[1];
		ivSizes[0] = new SizeRange(128, 128, 0);
		keySizes = new SizeRange[1];
		keySizes[0] = new SizeRange(128, 256, 8);
		ivSize = 128;
		blockSize = 128;
		keySize = 256;
		modeIndex = 1;
		direction = 1;
	}
}
