package app.crypto;

/** A running authenticated encryption or decryption and its tag. */
public interface AeadTransform extends CipherTransform {
	void setTag(byte[] tag);

	byte[] getTag();
}
