package app.crypto;

/**
 * Settings of an authenticated cipher: besides the key and IV it holds the additional data, the tag
 * length and, for decryption, an expected tag given in advance.
 */
public abstract class CipherSpecBase extends BlockCipher {
	public SizeRange[] tagSizes = new SizeRange[0];
	public int tagLength = 128;
	public byte[] aad = new byte[0];
	public byte[] expectedTag;

	public abstract AeadTransform newEncryptor(byte[] key, byte[] iv, byte[] a, byte[] b);

	public abstract AeadTransform newDecryptor(byte[] key, byte[] iv, byte[] a);

	@Override
	public AeadTransform newEncryptor() {
		return newEncryptor(key, iv, aad, null);
	}

	@Override
	public AeadTransform newDecryptor() {
		return newDecryptor(key, iv, aad);
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) {
		return newEncryptor(key, iv, aad, null);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) {
		return newDecryptor(key, iv, aad);
	}

	/** Takes the nonce when its size is accepted. */
	public boolean acceptIv(byte[] nonce) {
		if (nonce == null || !isValidIvLength(nonce.length * 8)) {
			return false;
		}
		setIv(nonce);
		return true;
	}

	/** The nonce-size check behind acceptIv. */
	public boolean isValidIvLength(int bits) {
		return fits(ivSizes, bits);
	}

	public void setAad(byte[] data) {
		aad = data == null ? new byte[0] : data.clone();
	}

	/** An unaccepted size throws CryptoException without declaring it. */
	public void setTagLength(int bits) {
		if (!fits(tagSizes, bits)) {
			throw BlockCipherBase.sneakyThrow(new CryptoException("tag size " + bits));
		}
		tagLength = bits;
	}
}
