/*
 * Reads and writes HTTP/2 SETTINGS payloads: parse fills the six fields from the entries, and
 * encode writes each field that is not -1 with its ID, then lets BaseRecord frame it as type 4.
 */
package app.crypto;

/**
 * SETTINGS frame (type 4): 6-octet entries (16-bit ID, 32-bit value), IDs 1-6 below; -1 means the
 * setting is absent. Flag 1 = ACK (no entries).
 */
public class SettingsFrame extends BaseRecord {
	public int headerTableSize = -1;
	public int enablePush = -1;
	public int maxConcurrentStreams = -1;
	public int initialWindowSize = -1;
	public int maxFrameSize = -1;
	public int maxHeaderListSize = -1;

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		// Error code 6 is FRAME_SIZE_ERROR; a zero-length payload, as in an ACK, passes and leaves
		// every field unchanged.
		if (length % 6 != 0) throw new ProtocolException(6, "SETTINGS length is not a multiple of 6: " + length);
		for (int i = 0; i < length; i += 6) {
			int id = CodecUtil.readUnsignedBE(payload, i, 2);
			int value = CodecUtil.readUnsignedBE(payload, i + 2, 4);
			switch (id) {
				// A repeated ID overwrites the earlier value.
				case 1: headerTableSize = value; break;
				case 2: enablePush = value; break;
				case 3: maxConcurrentStreams = value; break;
				case 4: initialWindowSize = value; break;
				case 5: maxFrameSize = value; break;
				case 6: maxHeaderListSize = value; break;
				default: break; // unknown settings are ignored (RFC 9113 §6.5.2)
			}
		}
	}

	@Override
	public byte[] encode() {
		Packer p = new Packer();
		int[] values = {headerTableSize, enablePush, maxConcurrentStreams, initialWindowSize, maxFrameSize, maxHeaderListSize};
		for (int i = 0; i < values.length; i++) {
			if (values[i] == -1) continue;
			p.writeByte((byte) 0);
			// The ID is the array index plus one, with a zero high byte; for example, only
			// initialWindowSize = 65535 gives 00 04 00 00 FF FF.
			p.writeByte((byte) (i + 1));
			p.writeInt(values[i]);
		}
		type = 4;
		payload = p.toBytes();
		return super.encode();
	}
}
