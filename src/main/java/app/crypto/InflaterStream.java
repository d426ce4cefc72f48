package app.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Raw DEFLATE reader over a source that may still grow: read inflates what the source holds now and
 * returns 0 when more input is needed; available is 0 once the stream has ended or nothing more can be
 * produced. The header filters have already stripped any gzip/zlib header.
 */
public class InflaterStream extends InputStream {
	public boolean headerless;
	public boolean checksum;
	public boolean useHeader;
	public InputStream in;
	public Inflater inflater = new Inflater(true);
	public byte[] inBuffer = new byte[8192];

	public InflaterStream(InputStream in) throws IOException {
		this.in = in;
	}

	@Override
	public int available() throws IOException {
		if (inflater.finished()) {
			return 0;
		}
		return (!inflater.needsInput() || in.available() > 0) ? 1 : 0;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			while (true) {
				int n = inflater.inflate(b, off, len);
				if (n > 0) {
					return n;
				}
				if (inflater.finished() || inflater.needsDictionary()) {
					return -1;
				}
				if (!inflater.needsInput()) {
					return 0;
				}
				int avail = in.available();
				if (avail <= 0) {
					return 0;
				}
				int got = in.read(inBuffer, 0, Math.min(avail, inBuffer.length));
				if (got <= 0) {
					return 0;
				}
				inflater.setInput(inBuffer, 0, got);
			}
		} catch (DataFormatException e) {
			throw new ZipException(e.getMessage());
		}
	}

	@Override
	public void close() throws IOException {
		inflater.end();
		in.close();
	}
}
