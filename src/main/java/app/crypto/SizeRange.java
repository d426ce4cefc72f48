package app.crypto;

/**
 * A range of accepted sizes in bits: minBits to maxBits in steps of step (0 means only minBits).
 */
public class SizeRange {
	public int minBits;
	public int maxBits;
	public int step;

	public SizeRange(int minBits, int maxBits, int step) {
		this.minBits = minBits;
		this.maxBits = maxBits;
		this.step = step;
	}
}
