package app.crypto;

/** A running authenticated encryption or decryption: the state is the tag. */
public interface CipherEngine2 extends BlockCipher2 {
	void setState(byte[] state);

	byte[] getState();
}
