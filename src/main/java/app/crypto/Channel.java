package app.crypto;

/**
 * Base of the asymmetric engines: the accepted key sizes and the size in use, in bits.
 */
public class Channel {
	public SizeRange[] keySizes = null;
	public int keySize = 0;
}
