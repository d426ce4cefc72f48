package app.crypto;

import java.io.IOException;
import java.io.InputStream;

/** Format 1 reader: the 2-byte zlib header was stripped by ZeroSink; the Adler-32 after the body is not read. */
public class ZlibInputStream extends InflaterStream {
	public boolean headerCheck;

	public ZlibInputStream(InputStream in, boolean headerCheck) throws IOException {
		super(in);
		this.headerCheck = headerCheck;
	}
}
