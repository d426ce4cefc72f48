package app.crypto;

import javax.crypto.Cipher;

/** AES settings: key 128 to 256 bits (twice that in mode 7, XTS), block 128. */
public class KeyedRecord extends BlockCipher {
	public KeyedRecord() {
		keySizes = new CipherSpec2[] { new CipherSpec2(128, 256, 64) };
		ivSizes = new CipherSpec2[] { new CipherSpec2(128, 128, 0) };
		ivSize = 128;
		blockSize = 128;
		keySize = 256;
		modeIndex = 1;
		direction = 1;
	}

	@Override
	public boolean acceptsKeyBits(int bits) {
		return super.acceptsKeyBits(modeIndex == 7 && bits % 2 == 0 ? bits / 2 : bits);
	}

	@Override
	public BlockCipher2 createEncryptor(byte[] key, byte[] iv) {
		return modeIndex == 7 ? new OcbBlockCipher(key, true) : new Transform(key, iv, modeIndex, direction, blockSize, true);
	}

	@Override
	public BlockCipher2 createDecryptor(byte[] key, byte[] iv) {
		return modeIndex == 7 ? new OcbBlockCipher(key, false) : new Transform(key, iv, modeIndex, direction, blockSize, false);
	}

	/** AES in the base modes; CFB, OFB and CTR run the cipher forward in both directions. */
	public static class Transform extends BlockCipherBase {
		public Cipher forward;
		public Cipher inverse;

		public Transform(byte[] key, byte[] iv, int mode, int padding, int segmentBits, boolean forEncryption) {
			super(iv, 16, 16, mode, padding, segmentBits);
			this.forEncryption = forEncryption;
			forward = AesCore.newCipher(key, Cipher.ENCRYPT_MODE);
			inverse = AesCore.newCipher(key, Cipher.DECRYPT_MODE);
			ready = true;
		}

		@Override
		public void processBlock() {
			try {
				(forEncryption || mode == 3 || mode == 4 || mode == 6 ? forward : inverse).doFinal(block, 0, 16, block, 0);
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
	}
}
