package app.crypto;

/**
 * The buffers of one JWE message: the header settings, the input, the IV (outputBuffer), the ciphertext
 * (readBuffer) and the tag (writeBuffer).
 */
public class ConnectionBuffers {
	public CryptoSettings sessionInfo = new CryptoSettings();
	public ByteAccumulator inputBuffer = new ByteAccumulator();
	public ByteAccumulator outputBuffer = new ByteAccumulator();
	public ByteAccumulator readBuffer = new ByteAccumulator();
	public ByteAccumulator writeBuffer = new ByteAccumulator();
}
