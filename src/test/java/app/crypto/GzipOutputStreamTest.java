/*
 * Checks the exact gzip header and trailer bytes that GzipOutputStream writes, and reads each
 * result back with the JDK's GZIPInputStream. The second test adds a sync flush in mid-stream, the
 * optional file-name field, and the IOException from writing after close.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import org.junit.Test;

public class GzipOutputStreamTest {

	/**
	 * Two lowercase hex digits per byte; & 0xff stops negative bytes from sign-extending into
	 * longer strings.
	 */
	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) sb.append(String.format("%02x", b[i] & 0xff));
		return sb.toString();
	}

	// mtime=1, "hello" -> fixed header and trailer; the JDK gzip reader reads it back
	@Test
	public void helloWithFixedMtime() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GzipOutputStream gz = new GzipOutputStream(out);
		// A fixed mtime makes the header deterministic: 1 appears little-endian as 01000000 in
		// header bytes 4 to 7.
		gz.mtime = 1;
		gz.write("hello".getBytes());
		gz.close();
		byte[] b = out.toByteArray();
		assertEquals("1f8b08000100000000ff", hex(b, 0, 10));
		// The gzip trailer is the CRC-32 of "hello" followed by its length 5, both little-endian.
		assertEquals("86a6103605000000", hex(b, b.length - 8, 8));
		byte[] back = new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes();
		assertEquals("hello", new String(back));
	}

	// a flush before close emits a sync flush; the file name is announced by flag 8; write after close fails
	@Test
	public void flushNameAndClosed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GzipOutputStream gz = new GzipOutputStream(out);
		gz.mtime = 1;
		gz.fileName = "a";
		gz.write("hel".getBytes());
		gz.flush();
		// A sync flush ends with an empty stored block, whose length and complement fields show as
		// 0000ffff.
		assertTrue(hex(out.toByteArray(), 0, out.size()).endsWith("0000ffff"));
		gz.write("lo".getBytes());
		gz.close();
		byte[] b = out.toByteArray();
		// Flag byte 08 announces the name, which follows the 10-byte header as "a" (61) and a
		// terminating zero.
		assertEquals("1f8b08080100000000ff6100", hex(b, 0, 12));
		assertEquals("hello", new String(new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes()));
		try {
			gz.write(1);
			fail();
		} catch (java.io.IOException expected) {
		}
	}
}
