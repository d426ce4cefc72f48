package app.crypto;

/** Settings of StreamCipher's algorithm 11 outside legacy mode; the code holds no engine for it. */
public abstract class CipherSuiteConfig extends BlockCipher {
	public long sequence;
}
