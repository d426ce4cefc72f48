package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameDecoderTest {

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	// a gzip header with FNAME and a zlib header are stepped over exactly
	@Test
	public void headersSteppedOver() {
		byte[] gz = bytes(0x1f, 0x8b, 8, 8, 0, 0, 0, 0, 0, 0xff, 0x61, 0, 0xcb, 0x48);
		FrameDecoder f = new FrameDecoder();
		assertEquals(12, f.filter(gz, 0, gz.length));
		assertEquals(0, f.bytesNeeded);

		// the same header fed byte by byte
		FrameDecoder g = new FrameDecoder();
		for (int i = 0; i < 11; i++) assertEquals(i + 1, g.filter(gz, i, 1));
		assertEquals(12, g.filter(gz, 11, 3));

		// FEXTRA (2 bytes) + FCOMMENT + FHCRC
		byte[] ex = bytes(0x1f, 0x8b, 8, 0x16, 0, 0, 0, 0, 0, 3, 2, 0, 7, 7, 0x63, 0x63, 0, 1, 2, 0xcb);
		assertEquals(19, new FrameDecoder().filter(ex, 0, ex.length));

		byte[] zl = bytes(0x78, 0x9c, 0xcb, 0x48);
		ZeroSink z = new ZeroSink();
		assertEquals(1, z.filter(zl, 0, 1));
		assertEquals(2, z.filter(zl, 1, 3));
		assertEquals(0, z.bytesNeeded);
	}
}
