/*
 * Reads and writes the WINDOW_UPDATE payload, a 4-byte integer whose top bit is always cleared.
 */
package app.crypto;

/** WINDOW_UPDATE frame (type 8): a 31-bit window size increment. */
public class WindowUpdateFrame extends BaseRecord {
	public int windowSizeIncrement = 0;

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		// A payload shorter than 4 bytes leaves the increment at 0.
		if (length >= 4) windowSizeIncrement = new Packer(payload).readInt() & 0x7FFFFFFF;
	}

	@Override
	public byte[] encode() {
		Packer p = new Packer();
		p.writeInt(windowSizeIncrement & 0x7FFFFFFF);
		type = 8;
		payload = p.toBytes();
		return super.encode();
	}
}
