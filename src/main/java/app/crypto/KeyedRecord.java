/*
 * Sets up a BlockCipher for AES. Mode 7 gets an XtsBlockCipher, and any other mode gets a
 * JdkBlockCipher with 16-byte blocks.
 */
package app.crypto;

/** AES settings: key 128 to 256 bits (twice that in mode 7, XTS), block 128. */
public class KeyedRecord extends BlockCipher {
	public KeyedRecord() {
		keySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
		ivSizes = new SizeRange[] { new SizeRange(128, 128, 0) };
		ivSize = 128;
		blockSize = 128;
		keySize = 256;
		modeIndex = 1;
		direction = 1;
	}

	@Override
	public boolean acceptsKeyBits(int bits) {
		// In mode 7 an even key length is halved before the range check, so 512 bits is checked as
		// 256. Odd lengths are checked unchanged.
		return super.acceptsKeyBits(modeIndex == 7 && bits % 2 == 0 ? bits / 2 : bits);
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) {
		return modeIndex == 7 ? new XtsBlockCipher(key, true) : new JdkBlockCipher("AES", key, null, iv, 16, modeIndex, direction, blockSize, true);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) {
		return modeIndex == 7 ? new XtsBlockCipher(key, false) : new JdkBlockCipher("AES", key, null, iv, 16, modeIndex, direction, blockSize, false);
	}
}
