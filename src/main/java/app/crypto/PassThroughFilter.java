package app.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Header filter: hands the input to the hook in pieces of bytesNeeded bytes, collecting a piece across
 * calls, until bytesNeeded is 0. A plain instance needs no bytes and passes everything through.
 */
public class PassThroughFilter {
	public int bytesNeeded = 0;
	public ByteArrayOutputStream piece = new ByteArrayOutputStream();

	/** Returns the offset of the first byte after the header (off + len while the header is not complete). */
	public int filter(byte[] b, int off, int len) {
		int end = off + len;
		while (bytesNeeded > 0 && off < end) {
			int take = Math.min(bytesNeeded - piece.size(), end - off);
			piece.write(b, off, take);
			off += take;
			if (piece.size() >= bytesNeeded) {
				byte[] bytes = piece.toByteArray();
				piece.reset();
				process(bytes, 0, bytes.length);
			}
		}
		return off;
	}

	/** Hook for one complete piece; by default the same as write. */
	public void process(byte[] b, int off, int len) {
		write(b, off, len);
	}

	public void write(byte[] b, int off, int len) {
	}
}
