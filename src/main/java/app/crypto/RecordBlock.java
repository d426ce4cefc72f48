/*
 * A record whose payload is kept as raw bytes and also decoded into child entries for the owning
 * HTTP/2 connection.
 */
package app.crypto;

import java.util.Vector;

public class RecordBlock extends BaseRecord {
	public byte[] encoded = null;
	public Vector children = new Vector();
	public Http2Connection owner = null;
	
	public RecordBlock(Http2Connection owner) {
		this.owner = owner;
	}

	@Override
	public void parse(byte[] frame) {
		
		super.parse(frame);
		// Everything left in the payload is kept, so encode can write it back unchanged.
		encoded = new Packer(payload).readRemaining();
		children = HeadersFrame.decode(encoded, 0, length, owner);
	}

	@Override
	public byte[] encode() {
		Packer packer = new Packer();
		packer.writeBytes(encoded);
		// Type 9 is set before the base encode so that it goes into the encoded frame.
		type = 9;
		payload = packer.toBytes();
		return super.encode();
	}
}
