/*
 * Supplies a default for each key-engine operation that throws UnsupportedOperationException, so a
 * subclass that overrides only sign still refuses verify, verifyRaw, generateKeyPair and
 * setKeyType.
 */
package app.crypto;

/**
 * A key-holding engine. Engines override the operations they support; the others are refused.
 */
public abstract class Handle extends Channel {

	public byte[] sign(byte[] data) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	public boolean verify(byte[] data, byte[] signature) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	public boolean verifyRaw(byte[] message, byte[] signature) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	public CurveKey generateKeyPair(boolean resetKeys) {
		throw new UnsupportedOperationException();
	}

	public void setKeyType(int type) {
		throw new UnsupportedOperationException();
	}
}
