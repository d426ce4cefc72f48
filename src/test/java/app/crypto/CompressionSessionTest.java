/*
 * Round-trips data through CompressionSession in raw DEFLATE, zlib and gzip formats. Both helpers
 * set a format, turn on recording and hand over pendingInput. compress then calls
 * flushOutput(true) once, and inflate calls processInput twice on the input split in two. Both
 * check that the recorder's result equals what the listener received through onOutput or onInput.
 * Corrupt input must fail with ProtocolException 700, and onError must reach the listener.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class CompressionSessionTest {

	/**
	 * Collects what the session passes to the listener: compressed bytes in out, inflated bytes in
	 * in, and the last error as "code:message".
	 */
	static class Recorder implements ProtocolListener {
		ByteArrayOutputStream in = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		String error;
		public void onMessage(int type, String msg) { }
		public void onError(int code, String msg) { error = code + ":" + msg; }
		public void onOutput(byte[] b) { out.write(b, 0, b.length); }
		public void onInput(byte[] b) { in.write(b, 0, b.length); }
	}

	static byte[] compress(int format, byte[] data, Recorder listener) {
		CompressionSession s = new CompressionSession(listener, new Object());
		s.format = format;
		s.recording = true;
		s.pendingInput = data;
		// true marks the input as final, so all of the compressed output, with any trailer, is
		// produced in this one call.
		s.flushOutput(true);
		assertArrayEquals(listener.out.toByteArray(), s.recorder.result());
		return s.recorder.result();
	}

	static byte[] inflate(int format, byte[] packed, int split, Recorder listener) {
		CompressionSession s = new CompressionSession(listener, new Object());
		s.format = format;
		s.recording = true;
		// The first call sees only the bytes before split, and the second call sees the rest.
		// Inflating correctly therefore needs the session to keep its state between calls.
		s.pendingInput = Arrays.copyOf(packed, split);
		s.processInput();
		s.pendingInput = Arrays.copyOfRange(packed, split, packed.length);
		s.processInput();
		assertArrayEquals(listener.in.toByteArray(), s.recorder.result());
		return s.recorder.result();
	}

	// raw DEFLATE (format 0) round trip; results reach the recorder and the listener
	@Test
	public void rawDeflateRoundTrip() {
		byte[] big = new byte[100_000];
		new Random(1).nextBytes(big);
		// Setting every third byte to 'a' makes the random data partly compressible.
		for (int i = 0; i < big.length; i += 3) big[i] = 'a';
		// The empty array checks that even empty input gives non-empty output, with the end of the
		// stream marked.
		for (byte[] data : new byte[][] {new byte[0], "hello".getBytes(), big}) {
			byte[] packed = compress(0, data, new Recorder());
			assertTrue(packed.length > 0);
			// input over two calls: the consumed bytes must be dropped exactly
			assertArrayEquals(data, inflate(0, packed, packed.length / 2, new Recorder()));
		}
		// Seven raw-DEFLATE bytes split after 3 must inflate to "hello".
		assertEquals("hello", new String(inflate(0, new byte[] {(byte) 0xcb, 0x48, (byte) 0xcd, (byte) 0xc9, (byte) 0xc9, 0x07, 0x00}, 3, new Recorder())));
	}

	// zlib (1) and gzip (2) through the session: standard readers accept the output, and the header is
	// stepped over with the rest of its chunk inflated
	@Test
	public void zlibAndGzipFormatsRoundTrip() throws Exception {
		byte[] zlib = compress(1, "hello zlib".getBytes(), new Recorder());
		// The JDK's InflaterInputStream reads the zlib output, which shows the header and checksum
		// are standard.
		assertEquals("hello zlib", new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(zlib)).readAllBytes()));
		// A split of 1 cuts the zlib header in two.
		assertEquals("hello zlib", new String(inflate(1, zlib, 1, new Recorder())));
		byte[] gzip = compress(2, "hello gzip".getBytes(), new Recorder());
		assertEquals("hello gzip", new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(gzip)).readAllBytes()));
		// A split of 4 ends inside the gzip header, which is longer than 4 bytes.
		assertEquals("hello gzip", new String(inflate(2, gzip, 4, new Recorder())));
	}

	@Test
	public void corruptInputFailsAndErrorsReachListener() {
		Recorder r = new Recorder();
		CompressionSession s = new CompressionSession(r, new Object());
		// No format is set here, so the session's default applies; these four bytes do not inflate
		// under it.
		s.pendingInput = new byte[] {(byte) 0xff, (byte) 0xff, 0x00, 0x01};
		try {
			s.processInput();
			fail();
		} catch (ProtocolException e) {
			assertEquals(700, e.code);
		}
		// onError on the session is forwarded to the listener, which stores it as "5:x".
		s.onError(5, "x");
		assertEquals("5:x", r.error);
	}
}
