/*
 * Callback that receives data blocks with their field, source, target and flag array, and receives
 * names.
 */
package app.crypto;

public interface Sink {
    void handleBlock(byte[] data, String field, String source, String target, boolean[] flag);
    void handleName(String name);
}
