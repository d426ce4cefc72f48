/*
 * Holds mutable public fields and has no behaviour of its own: the arrays start null, the counters
 * start at zero, eof starts true and marker starts at -1.
 */
package app.crypto;

public class ReaderState {

  public byte[] data = null;

  public byte[] iv = null;

  public byte[] keyBytes = null;

  public byte[] outBytes = null;

  public int count = 0;

  public int position = 0;

  public boolean eof = true;

  public long bytesRead = 0;

  public long bytesWritten = 0;

  public long[] longs = null;

  public long[] longs2 = null;

  public byte[] bytes = null;

  public int[] ints = null;

  public int depth = 0;

  public int marker = -1;

  public ReaderState() {
  }
}
