package app.crypto;

/** A running authenticated encryption or decryption: the state is the tag. */
public interface AeadTransform extends CipherTransform {
	void setState(byte[] state);

	byte[] getState();
}
