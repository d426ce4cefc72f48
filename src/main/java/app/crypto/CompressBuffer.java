/*
 * Packs variable-width bit codes into a growable byte array and hands the packed bytes back
 * through read. writeBits gathers bits and spills whole byte pairs, and flushBits writes the bits
 * still pending. read copies out the bytes not yet read. Once all of them are consumed, read
 * resets both positions to zero, so writing restarts at the front of the same array.
 */
package app.crypto;

public class CompressBuffer {
	public int writePos;
	public int readPos;
	public byte[] buffer = new byte[33068];
	public int limit = 33048;
	public int bitCount;
	public int bitBuffer;

	public boolean isEmpty() {
		return writePos == 0;
	}

	public int read(byte[] dest, int offset, int count) {
		if (bitCount >= 8) {
			buffer[writePos++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
		// A caller asking for 10 bytes while 4 are pending receives 4, and the return value
		// reports that count.
		int available = Math.min(count, writePos - readPos);
		System.arraycopy(buffer, readPos, dest, offset, available);
		readPos += available;
		if (readPos == writePos) {
			readPos = 0;
			writePos = 0;
		}
		return available;
	}

	public void flushBits() {
		if (writePos == buffer.length) {
			grow();
		}
		if (bitCount > 0) {
			buffer[writePos++] = (byte) bitBuffer;
		}
		if (bitCount > 8) {
			buffer[writePos++] = (byte) (bitBuffer >> 8);
		}
		bitBuffer = 0;
		bitCount = 0;
	}

	// bits are collected low-first; two bytes are written once 16 are pending
	public void writeBits(int value, int numBits) {
		bitBuffer |= value << bitCount;
		bitCount += numBits;
		if (bitCount >= 16) {
			if (writePos > limit) {
				grow();
			}
			buffer[writePos++] = (byte) bitBuffer;
			buffer[writePos++] = (byte) (bitBuffer >> 8);
			bitBuffer >>>= 16;
			bitCount -= 16;
		}
	}

	public void grow() {
		byte[] newBuffer = new byte[buffer.length * 2];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		buffer = newBuffer;
		limit = buffer.length - 20;
	}
}
