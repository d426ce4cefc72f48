package app.crypto;

/** PING frame (type 6): 8 octets of opaque data; flag 1 = ACK. */
public class PingFrame extends BaseRecord {

	@Override
	public byte[] encode() {
		type = 6;
		return super.encode();
	}
}
