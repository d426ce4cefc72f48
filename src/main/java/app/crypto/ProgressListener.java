package app.crypto;

/** Progress and error events of a running cipher or hash session. */
public interface ProgressListener {
	void onProgress(long bytes, int percent);

	void onError(int code, String message);
}
