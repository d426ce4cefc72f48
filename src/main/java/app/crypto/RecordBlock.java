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
	public void parseContent(byte[] cnt) {
		
		super.parseContent(cnt);
		encoded = new Packer(content).readRemaining();
		children = Decryptor.decode(encoded, 0, length, owner);
	}

	@Override
	public byte[] encodeContent() {
		Packer packer = new Packer();
		packer.writeBytes(encoded);
		tag = 9;
		content = packer.toBytes();
		return super.encodeContent();
	}
}
