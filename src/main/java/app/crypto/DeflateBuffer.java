/*
 * Reads a ByteArrayBuffer back one byte at a time as an InputStream. Reaching the end, or calling
 * close, clears the buffer and sets position back to -1, meaning nothing has been read.
 */
package app.crypto;

import java.io.InputStream;

public class DeflateBuffer extends InputStream {
	public ByteArrayBuffer stream = new ByteArrayBuffer();
	public int position = -1;

	@Override
	public void close() {
		stream.clear();
		position = -1;
	}

	@Override
	public int available() {
		// With size 5 and two bytes read, position is 1, so 3 bytes remain.
		return position < 0 ? stream.size : (stream.size - position) - 1;
	}

	@Override
	public int read() {
		position++;
		int value = (position >= 0) && position < stream.size ? stream.byteAt(position) & 0xFF : -1;
		if (value == -1) {
			position = -1;
			stream.clear();
		}
		return value;
	}
}
