package app.crypto;

/** Settings of StreamCipher's algorithm 7, sub-type 1; the code holds no engine for it. */
public abstract class BaseBlock extends BlockCipher {
	public int keyLengthHint;
	public int feedbackSize;
}
