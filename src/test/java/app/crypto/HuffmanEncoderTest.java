package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class HuffmanEncoderTest {

	static HuffmanEncoder build(int... counts) {
		HuffmanEncoder h = new HuffmanEncoder(counts.length, 15);
		for (int i = 0; i < counts.length; i++) h.counts[i] = (short) counts[i];
		h.buildCodes();
		return h;
	}

	// code lengths from counts; 21 Fibonacci counts are capped at 15 with a Kraft sum of 1
	@Test
	public void codeLengths() {
		assertArrayEquals(new byte[] {4, 4, 3, 3, 3, 1}, build(5, 9, 12, 13, 16, 45).lengths);

		int[] fib = new int[21];
		fib[0] = fib[1] = 1;
		for (int i = 2; i < fib.length; i++) fib[i] = fib[i - 1] + fib[i - 2];
		HuffmanEncoder h = build(fib);
		long kraft = 0;
		int max = 0;
		for (byte len : h.lengths) {
			kraft += 1L << (15 - len);
			max = Math.max(max, len);
		}
		assertEquals(15, max);
		assertEquals(1L << 15, kraft);
		assertEquals(21, h.usedLength());
	}

	// no used symbol: the empty heap (132) gives the first symbol a 1-bit code
	@Test
	public void noSymbols() {
		assertArrayEquals(new byte[] {1, 0, 0}, build(0, 0, 0).lengths);
	}

	// codes are written LSB-first to the deflate bit writer
	@Test
	public void emitCode() {
		HuffmanEncoder h = build(5, 9, 12, 13, 16, 45);
		h.sink = new CompressBuffer();
		h.emitCode(5); // "0"
		h.emitCode(0); // 4-bit code 1110, reversed
		h.sink.flushBits();
		byte[] out = new byte[4];
		assertEquals(1, h.sink.read(out, 0, 4));
		assertEquals((h.codes[0] << 1) & 0xff, out[0] & 0xff);
	}
}
