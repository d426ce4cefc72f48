package app.crypto;

/**
 * Settings of one cipher: accepted key and IV sizes in bits, the current sizes, the mode code
 * (1 CBC, 2 ECB, 3 CFB, 4 OFB, 5 CTS, 6 CTR, 7 XTS), the padding code (1 none, 2 PKCS#7) held in
 * direction, and the segment size for CFB/OFB in blockSize. newEncryptor and newDecryptor hand the
 * stored key and IV to the subclass hooks.
 */
public abstract class BlockCipher {
	public SizeRange[] keySizes = new SizeRange[0];
	public SizeRange[] ivSizes = new SizeRange[0];
	public int keySize;
	public int ivSize;
	public int blockSize;
	public int modeIndex = 1;
	public int direction = 1;
	public byte[] key;
	public byte[] iv;

	public abstract CipherTransform createEncryptor(byte[] key, byte[] iv);

	public abstract CipherTransform createDecryptor(byte[] key, byte[] iv);

	public CipherTransform newEncryptor() {
		return createEncryptor(key, iv);
	}

	public CipherTransform newDecryptor() {
		return createDecryptor(key, iv);
	}

	public void setKey(byte[] data) {
		key = data == null ? null : data.clone();
	}

	public void setIv(byte[] data) {
		iv = data == null ? null : data.clone();
	}

	/** Sets a random key of keySize bits. */
	public void generateKey() {
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	/** Sets a random IV of ivSize bits. */
	public void generateIv() {
		setIv(CryptoFactory.randomBytes(ivSize / 8));
	}

	/** Segment size in bits for CFB and OFB. */
	public void setFeedbackBits(int bits) {
		blockSize = bits;
	}

	public void setKeyBits(int bits) throws CryptoException {
		if (!fits(keySizes, bits)) {
			throw new CryptoException("key size " + bits);
		}
		keySize = bits;
	}

	public void setBlockBits(int bits) throws CryptoException {
		if (!fits(ivSizes, bits)) {
			throw new CryptoException("block size " + bits);
		}
		ivSize = bits;
	}

	/** True when the key length in bits lies in one of the key ranges. */
	public boolean acceptsKeyBits(int bits) {
		return fits(keySizes, bits);
	}

	/** True when bits lies in one of the ranges: from minBits to maxBits in steps of step (0: minBits only). */
	public static boolean fits(SizeRange[] ranges, int bits) {
		for (SizeRange r : ranges) {
			if (bits == r.minBits || r.step > 0 && bits > r.minBits && bits <= r.maxBits && (bits - r.minBits) % r.step == 0) {
				return true;
			}
		}
		return false;
	}
}
