/*
 * Callback interface that receives progress as an integer percentage value.
 */
package app.crypto;

public interface PercentListener {
    public void onProgress(int percent);
}
