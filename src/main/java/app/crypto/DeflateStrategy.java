package app.crypto;

/**
 * Request state of a DeflaterEngine: 0 idle, 1 finish requested, 2 finished, 3 flush requested.
 * bitWriter holds bits not yet written; the JDK deflater writes whole bytes, so it stays empty.
 */
public class DeflateStrategy {
	public int state = 0;
	public CompressBuffer bitWriter = new CompressBuffer();

	/** True when no finish or flush request is pending. */
	public boolean isFinished() {
		return state != 1 && state != 3;
	}
}
