package app.crypto;

/** Events of a StreamCodec: bytes read so far with the percent done (-1 when unknown), and errors. */
public interface StreamListener {
	void onProgress(long processed, int percent);

	void onError(int code, String message);
}
