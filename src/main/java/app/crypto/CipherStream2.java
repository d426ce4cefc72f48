package app.crypto;

public class CipherStream2 extends BlockCipherBase {
	public Rc4Cipher cipher=null;

	public CipherStream2(byte[] key, byte[] iv, int feedbackSize, int ciphersize)
	{
		super(iv, 8, 8, feedbackSize, ciphersize, 8);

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
