package app.crypto;

/**
 * One HTTP/2 frame (RFC 9113 §4.1): a 9-byte header (24-bit length, type, flags, 31-bit stream ID)
 * and the payload. Frame classes extend it and fill payload in encode / read it in parse.
 */
public class BaseRecord {
	public int length = 0;
	public int type = 0;
	public int flags = 0;
	public int streamId = 0;
	public byte[] payload = new byte[0];

	/** Reads the header and takes payload = bytes 9 .. 9+length of the frame. */
	public void parse(byte[] frame) {
		length = CodecUtil.readUnsignedBE(frame, 0, 3);
		type = frame[3] & 0xFF;
		flags = frame[4] & 0xFF;
		streamId = CodecUtil.readUnsignedBE(frame, 5, 4) & 0x7FFFFFFF;
		payload = java.util.Arrays.copyOfRange(frame, 9, 9 + length);
	}

	/** Header (length taken from payload) followed by the payload. */
	public byte[] encode() {
		byte[] body = payload == null ? new byte[0] : payload;
		length = body.length;
		byte[] out = new byte[9 + length];
		out[0] = (byte) (length >>> 16);
		out[1] = (byte) (length >>> 8);
		out[2] = (byte) length;
		out[3] = (byte) type;
		out[4] = (byte) flags;
		out[5] = (byte) ((streamId >>> 24) & 0x7F);
		out[6] = (byte) (streamId >>> 16);
		out[7] = (byte) (streamId >>> 8);
		out[8] = (byte) streamId;
		System.arraycopy(body, 0, out, 9, length);
		return out;
	}

	/** Pad length of a PADDED frame (flag 8): the first payload octet, counting padding at the end; else 0. */
	public int padLength() {
		return (flags & 8) == 0 || length == 0 ? 0 : payload[0] & 0xFF;
	}

	public boolean isEndStream() {
		return (flags & 1) != 0;
	}
}
