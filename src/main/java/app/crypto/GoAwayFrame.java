package app.crypto;

/** GOAWAY frame (type 7): last stream ID, error code and optional debug data (null if none). */
public class GoAwayFrame extends BaseRecord {
	public int lastStreamId = 0;
	public int errorCode = 0;
	public byte[] debugData = null;

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		if (length < 8) throw new ProtocolException(6, "GOAWAY frame too short: " + length);
		Packer p = new Packer(payload);
		lastStreamId = p.readInt() & 0x7FFFFFFF;
		errorCode = p.readInt();
		byte[] rest = p.readRemaining();
		debugData = rest.length == 0 ? null : rest;
	}

	@Override
	public byte[] encode() {
		Packer p = new Packer();
		p.writeInt(lastStreamId & 0x7FFFFFFF);
		p.writeInt(errorCode);
		p.writeBytes(debugData);
		type = 7;
		payload = p.toBytes();
		return super.encode();
	}
}
