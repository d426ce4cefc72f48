/*
 * Runs RC4 as a streaming BlockCipherBase: each block is XORed with keystream from an Rc4Cipher
 * keyed once in the constructor.
 */
package app.crypto;

public class Rc4Transform extends BlockCipherBase {
	public Rc4Cipher cipher=null;

	public Rc4Transform(byte[] key, byte[] iv, int mode, int padding)
	{
		super(iv, 8, 8, mode, padding, 8);

		cipher = new Rc4Cipher();

		cipher.setKey(key);

		streaming = true;
		ready = true;
	}

	@Override
	public void processBlock() {
		CipherSuite.xorKeystream(block, cipher);
	}

}
