package app.crypto;

import java.io.IOException;
import java.io.InputStream;

/** Format 2 reader: the gzip header was stripped by FrameDecoder; the trailer after the body is not read. */
public class GzipInputStream extends InflaterStream {
	public GzipInputStream(InputStream in) throws IOException {
		super(in);
	}
}
