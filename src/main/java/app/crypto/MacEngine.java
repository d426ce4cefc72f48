package app.crypto;

/** Base of the keyed MACs: the key is given with setPayload, the MAC is returned by doFinal. */
public class MacEngine extends DigestEngine {
	/** MAC size in bits, -1 when not known. */
	public int digestBits = -1;

	public void createMac() {
	}

	public void setPayload(byte[] key) {
	}

	public byte[] doFinal() {
		return null;
	}

	@Override
	public byte[] digest() {
		return doFinal();
	}
}
