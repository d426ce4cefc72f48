package app.crypto;

/** DATA frame (type 0). length stays the whole frame length (flow control counts padding too). */
public class DataFrame extends BaseRecord {

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		// PADDED: the first octet is the pad length, the padding follows the data
		if ((flags & 8) != 0) {
			int pad = padLength();
			if (length == 0 || pad >= length) throw new ProtocolException(1, "DATA padding exceeds the frame: " + pad);
			payload = java.util.Arrays.copyOfRange(payload, 1, length - pad);
		}
	}

	@Override
	public byte[] encode() {
		type = 0;
		return super.encode();
	}
}
