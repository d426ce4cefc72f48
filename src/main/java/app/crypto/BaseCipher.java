package app.crypto;

/**
 * RSA-style engine: key binding, PKCS #1 / PSS verification, and OAEP / PKCS #1 padding with the
 * raw transformation.
 */
public abstract class BaseCipher extends Handle {

	public abstract void initKey(Binding key);

	public abstract boolean verifyPkcs1(byte[] hash, String digest, byte[] signature, boolean pss, String mgfName,
			int sLen, boolean oaep) throws CryptoException;

	public abstract byte[] pad(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName)
			throws CryptoException;

	public abstract byte[] unpad(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName)
			throws CryptoException;
}
