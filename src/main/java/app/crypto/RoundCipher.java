package app.crypto;

/** Settings of StreamCipher's algorithm 12 (version picks an 8- or 24-byte nonce); the code holds no engine for it. */
public abstract class RoundCipher extends BlockCipher {
	public int version;

	public abstract void setRounds(int rounds) throws CryptoException;
}
