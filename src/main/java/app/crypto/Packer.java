/*
 * Reads big-endian fields from a fixed input with a forward cursor and builds output in a separate
 * growing buffer, so reading and writing never affect each other.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;

/** Big-endian reader/writer of frame payloads. */
public class Packer {
	private final byte[] input;
	private int pos = 0;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public Packer() {
		this(new byte[0]);
	}

	public Packer(byte[] input) {
		this.input = input;
	}

	public int readInt() {
		int v = CodecUtil.readUnsignedBE(input, pos, 4);
		pos += 4;
		return v;
	}

	public byte readByte() {
		return input[pos++];
	}

	public byte[] readRemaining() {
		byte[] rest = java.util.Arrays.copyOfRange(input, pos, input.length);
		pos = input.length;
		return rest;
	}

	/**
	 * The high byte goes first, and ByteArrayOutputStream keeps only the low eight bits of each
	 * shifted value, so 0x01020304 is written as 01 02 03 04.
	 */
	public void writeInt(int v) {
		output.write(v >>> 24);
		output.write(v >>> 16);
		output.write(v >>> 8);
		output.write(v);
	}

	public void writeByte(byte b) {
		output.write(b);
	}

	public void writeBytes(byte[] b) {
		if (b != null) output.write(b, 0, b.length);
	}

	public byte[] toBytes() {
		return output.toByteArray();
	}
}
