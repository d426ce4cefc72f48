package app.crypto;

import java.util.Arrays;

/** Byte FIFO: written at the end, read (skipped) from the front. */
public class ByteBuffer {
	public byte[] data = new byte[16];
	public int start;
	public int end;

	public ByteBuffer() {
	}

	private void ensure(int extra) {
		if (end + extra > data.length) {
			int len = end - start;
			byte[] n = new byte[Math.max(len + extra, data.length * 2)];
			System.arraycopy(data, start, n, 0, len);
			data = n;
			start = 0;
			end = len;
		}
	}

	public void reset() {
		start = 0;
		end = 0;
	}

	public void clear() {
		reset();
	}

	public int available() {
		return end - start;
	}

	public int size() {
		return available();
	}

	/** The unread bytes (StreamCipher returns this as its whole result, so exactly those). */
	public byte[] getData() {
		return Arrays.copyOfRange(data, start, end);
	}

	public void skip(int n) {
		start += Math.min(n, end - start);
		if (start == end) {
			reset();
		}
	}

	/** A copy of the unread bytes from offset i on. */
	public byte[] tailFrom(int i) {
		return Arrays.copyOfRange(data, start + i, end);
	}

	public void write(byte[] b, int n) {
		ensure(n);
		System.arraycopy(b, 0, data, end, n);
		end += n;
	}

	public void writeAll(byte[] b) {
		write(b, b.length);
	}

	public void put(byte[] b, int n) {
		write(b, n);
	}

	public void setBytes(byte[] b) {
		reset();
		writeAll(b);
	}

	public byte[] toBytes() {
		return Arrays.copyOfRange(data, start, end);
	}
}
