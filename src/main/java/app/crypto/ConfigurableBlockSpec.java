/*
 * Describes a block cipher with 64-bit blocks and IVs and a variable key length. It builds
 * VariableKeyEncryptor and VariableKeyDecryptor from its current mode, direction and block size.
 */
package app.crypto;

public class ConfigurableBlockSpec extends BlockCipher {
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) {
		return new VariableKeyEncryptor(key, iv, modeIndex, direction, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) {
		return new VariableKeyDecryptor(key, iv, modeIndex, direction, blockSize);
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
		// Sizes are in bits, so the default keySize of 128 yields 16 random bytes.
		super.setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	public ConfigurableBlockSpec() {
		keySizes = new SizeRange[1];
		// The lower bound depends on ClientContext.verbose: 32 when set, otherwise 112.
		keySizes[0] = new SizeRange(ClientContext.verbose ? 32 : 112, 448, 1);
		ivSizes = new SizeRange[1];
		ivSizes[0] = new SizeRange(64, 64, 0);
		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		modeIndex = 1;
		direction = 1;
	}
}
