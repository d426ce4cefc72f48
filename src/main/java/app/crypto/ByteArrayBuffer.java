/*
 * Growable byte array whose content is the first count bytes of data. Its length, size and count
 * fields hold that one length and change together through setLength. Writes append at the end, and
 * remove shifts the later bytes down.
 */
package app.crypto;

import java.util.Arrays;

/** Growable byte array; length, size and count are kept equal. */
public class ByteArrayBuffer {
	public byte[] data = new byte[32];
	public int length;
	public int size;
	public int count;

	public ByteArrayBuffer() {
	}

	private void setLength(int n) {
		length = size = count = n;
	}

	private void ensure(int n) {
		if (n > data.length) {
			// Capacity at least doubles: 32 bytes holding 30, appending 5 grows data to 64.
			data = Arrays.copyOf(data, Math.max(n, data.length * 2));
		}
	}

	// ---- write
	public void append(byte[] b) {
		append(b, 0, b.length);
	}

	public void append(byte[] b, int off, int n) {
		ensure(count + n);
		System.arraycopy(b, off, data, count, n);
		// Every length change goes through setLength, which keeps the three counters equal.
		setLength(count + n);
	}

	public void appendRange(byte[] b, int off, int n) {
		append(b, off, n);
	}

	public void assign(byte[] b, int off, int n) {
		setLength(0);
		append(b, off, n);
	}

	public void write(int b) {
		ensure(count + 1);
		data[count] = (byte) b;
		setLength(count + 1);
	}

	public void write(byte[] b) {
		append(b, 0, b.length);
	}

	public void write(byte[] b, int off, int n) {
		append(b, off, n);
	}

	public void writeBytes(byte[] b) {
		append(b, 0, b.length);
	}

	// ---- read
	public byte byteAt(int i) {
		if (i < 0 || i >= count) {
			throw new IndexOutOfBoundsException(String.valueOf(i));
		}
		return data[i];
	}

	public byte[] range(int off, int n) {
		// Bounds are checked against count, not capacity, so stale bytes beyond the content are
		// not returned.
		if (off < 0 || n < 0 || off + n > count) {
			throw new IndexOutOfBoundsException(off + "+" + n);
		}
		return Arrays.copyOfRange(data, off, off + n);
	}

	public byte[] peek(int off, int n) {
		return range(off, n);
	}

	public byte[] toBytes() {
		return Arrays.copyOf(data, count);
	}

	public byte[] toByteArray() {
		return toBytes();
	}

	// ---- remove
	public void remove(int off, int n) {
		// n is clamped to the bytes after off: count 10, off 8, n 5 removes 2. The tail then moves
		// down over the removed bytes.
		n = Math.min(n, count - off);
		System.arraycopy(data, off + n, data, off, count - off - n);
		setLength(count - n);
	}

	public void drop(int off, int n) {
		remove(off, n);
	}

	public void clear() {
		setLength(0);
	}

	public static boolean contentEquals(byte[] a, byte[] b) {
		// Whole-array comparison by Arrays.equals, so two nulls count as equal.
		return Arrays.equals(a, b);
	}
}
