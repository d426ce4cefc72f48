package app.crypto;

/**
 * Receives progress only as an int percent, without any byte count.
 */
public interface ProgressListener3 {
    public void onProgress(int percent);
}
