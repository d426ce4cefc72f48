/*
 * Compresses bytes into raw DEFLATE with no zlib header or trailer, because the Deflater is built
 * with nowrap, and writes all output to output. feed pushes input through with no flush, and step
 * carries out the finish or flush request held in strategy.state, one buffer of output per call.
 */
package app.crypto;

import java.io.IOException;
import java.util.zip.Deflater;

/** Raw DEFLATE compressor writing to a BufferedOutput, backed by java.util.zip.Deflater. */
public class DeflaterEngine {
	public DeflateStrategy strategy = new LevelTable();
	public BufferedOutput output;
	public byte[] outBuffer = new byte[8192];
	public Deflater deflater;

	public DeflaterEngine(BufferedOutput output) {
		this.output = output;
	}

	private Deflater deflater() {
		if (deflater == null) {
			// Built only on first use, so strategy must be set before the first feed or step; a
			// LevelTable gives its current level, any other strategy the default.
			deflater = new Deflater(strategy instanceof LevelTable ? ((LevelTable) strategy).current : Deflater.DEFAULT_COMPRESSION, true);
		}
		return deflater;
	}

	public void feed(byte[] b, int off, int len) throws IOException {
		Deflater d = deflater();
		d.setInput(b, off, len);
		// Loops until the deflater has taken all of b's range, so the caller may reuse b after
		// return.
		while (!d.needsInput()) {
			int n = d.deflate(outBuffer, 0, outBuffer.length, Deflater.NO_FLUSH);
			if (n > 0) {
				output.writeBytes(outBuffer, 0, n);
			}
		}
	}

	/** Works on the pending request (1 finish, 3 flush); returns the bytes written, 0 when idle. */
	public int step() throws IOException {
		Deflater d = deflater();
		int n = 0;
		if (strategy.state == 1) {
			d.finish();
			// A full buffer leaves state 1, and the caller must step again until finished() moves
			// it to 2.
			n = d.deflate(outBuffer, 0, outBuffer.length, Deflater.NO_FLUSH);
			if (d.finished()) {
				strategy.state = 2;
			}
		} else if (strategy.state == 3) {
			n = d.deflate(outBuffer, 0, outBuffer.length, Deflater.SYNC_FLUSH);
			// Short output means the sync flush is done; exactly 8192 bytes keep state 3 for
			// another step.
			if (n < outBuffer.length) {
				strategy.state = 0;
			}
		}
		if (n > 0) {
			output.writeBytes(outBuffer, 0, n);
		}
		return n;
	}

	/** Two bytes, little-endian, straight to the output. */
	public void writeShort(int value) throws IOException {
		// 0x1234 writes 0x34, then 0x12.
		output.writeByte(value & 0xff);
		output.writeByte((value >> 8) & 0xff);
	}
}
