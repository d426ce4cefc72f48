/*
 * Keeps bytes in data, of which only the first count are content; most members are aliases that
 * write through append or read through toBytes and toText. Text and bytes are one store: each char
 * goes in as one ISO-8859-1 byte, so appendText turns chars above 255 into '?', while appendChar
 * keeps only their low 8 bits.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer that also serves as text: each char is stored as one byte (ISO-8859-1), so text and bytes
 * are the same content.
 */
public class ByteAccumulator {
	public byte[] data = new byte[16];
	public int count;

	public ByteAccumulator() {
	}

	private void ensure(int n) {
		if (n > data.length) {
			// Capacity at least doubles, so repeated appends stay cheap: 16 bytes full, appending
			// one grows data to 32.
			data = Arrays.copyOf(data, Math.max(n, data.length * 2));
		}
	}

	// ---- bytes: read
	public byte[] toBytes() {
		return Arrays.copyOf(data, count);
	}

	public byte[] toByteArray() {
		return toBytes();
	}

	public int length() {
		return count;
	}

	public int size() {
		return count;
	}

	public byte byteAt(int i) {
		if (i < 0 || i >= count) {
			throw new IndexOutOfBoundsException(String.valueOf(i));
		}
		return data[i];
	}

	// ---- bytes: write
	public void setBytes(byte[] b) {
		// Only count is reset and the old array is reused; a null b leaves the buffer empty.
		count = 0;
		append(b);
	}

	public void setContent(byte[] b) {
		setBytes(b);
	}

	public void load(byte[] b) {
		setBytes(b);
	}

	public void append(byte[] b) {
		if (b != null) {
			append(b, b.length);
		}
	}

	/**
	 * n must not exceed b.length, and b must not be null here, unlike in append(byte[]).
	 */
	public void append(byte[] b, int n) {
		ensure(count + n);
		System.arraycopy(b, 0, data, count, n);
		count += n;
	}

	public void appendBytes(byte[] b, int n) {
		append(b, n);
	}

	public void putBytes(byte[] b, int n) {
		append(b, n);
	}

	public void assign(byte[] b, int n) {
		count = 0;
		append(b, n);
	}

	public void appendByte(byte b) {
		ensure(count + 1);
		data[count++] = b;
	}

	// ---- resize / compare
	public void resize(int n) {
		ensure(n);
		if (n > count) {
			// Bytes past count may still hold old content, so growing zeroes them; shrinking
			// leaves them in data but outside the content.
			Arrays.fill(data, count, n, (byte) 0);
		}
		count = n;
	}

	/** Drops the last n bytes. */
	public void truncate(int n) {
		// A negative n drops nothing, and an n above count empties the buffer: count 5, n 7 gives
		// 0.
		count = Math.max(count - Math.max(n, 0), 0);
	}

	public void clear() {
		count = 0;
	}

	public void reset() {
		clear();
	}

	public void copyFrom(ByteAccumulator other) {
		count = 0;
		append(other.data, other.count);
	}

	public boolean sameBytes(byte[] b, int n) {
		// Returns false when the lengths differ, b is null or b is shorter than n; only then are
		// the first n bytes compared.
		if (n != count || b == null || b.length < n) {
			return false;
		}
		return Arrays.equals(data, 0, n, b, 0, n);
	}

	public byte[] copy() {
		return toBytes();
	}

	public boolean matches(byte[] b) {
		return b != null && sameBytes(b, b.length);
	}

	// ---- text: read
	public String toText() {
		return new String(data, 0, count, StandardCharsets.ISO_8859_1);
	}

	public String getText() {
		return toText();
	}

	@Override
	public String toString() {
		return toText();
	}

	public char charAt(int i) {
		return (char) (byteAt(i) & 0xFF);
	}

	public int indexOf(String s) {
		return toText().indexOf(s);
	}

	public boolean endsWith(String s) {
		return toText().endsWith(s);
	}

	public boolean equalsText(String s) {
		return toText().equals(s);
	}

	public boolean textEquals(String s) {
		return equalsText(s);
	}

	// ---- text: write
	public void setText(String s) {
		count = 0;
		appendText(s);
	}

	public void appendText(String s) {
		append(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void append(String s) {
		appendText(s);
	}

	public void appendChar(char c) {
		appendByte((byte) c);
	}

	public void appendInt(int v) {
		appendText(Integer.toString(v));
	}

	public void replace(String target, String replacement) {
		// The replacement is made on the ISO-8859-1 text view and written back as bytes.
		setText(toText().replace(target, replacement));
	}

	/** Appends fmt formatted with one argument. */
	public void format(String fmt, String arg) {
		appendText(String.format(fmt, arg));
	}

	/** Appends fmt formatted with one long argument. */
	public void putLong(String fmt, long v) {
		appendText(String.format(fmt, v));
	}
}
