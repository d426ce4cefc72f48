/*
 * Produces a zlib stream: CompressingOutputStream writes the deflate body between writeHeader and
 * writeFooter, while write adds each uncompressed chunk to Adler-32.
 */
package app.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Adler32;

/** Format 1 (zlib, RFC 1950) writer: 2-byte header, deflate body, Adler-32 big-endian. */
public class RawDeflaterStream extends CompressingOutputStream {
	public Adler32 adler = new Adler32();

	public RawDeflaterStream(OutputStream stream) {
		super(stream);
	}

	@Override
	public void writeHeader() throws IOException {
		// 0x78 0x9C means deflate with a 32K window at default level; 0x789C is a multiple of 31,
		// as the header check requires.
		this.outputBuffer.writeByte(0x78);
		this.outputBuffer.writeByte(0x9c);
	}

	@Override
	public void writeFooter() throws IOException {
		int value = (int) adler.getValue();
		for (int shift = 24; shift >= 0; shift -= 8) {
			this.outputBuffer.writeByte(value >>> shift);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		super.write(buffer, offset, length);
		adler.update(buffer, offset, length);
	}
}
