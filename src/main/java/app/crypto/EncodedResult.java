package app.crypto;

/** Encoder output of DerNode: the bytes and the count of indefinite-length bytes still pending. */
public class EncodedResult {
	public byte[] data;
	public int extra;
}
