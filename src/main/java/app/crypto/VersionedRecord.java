package app.crypto;

public class VersionedRecord extends BaseRecord {
	public int version = 0;
	public int flags = 0;
	
	@Override
	public void parseContent(byte[] a) {
		super.parseContent(a);
		Packer packer = new Packer(content);
		version = packer.readInt();
		flags = packer.readByte() & 0xFF;
	}
	
	@Override
	public byte[] encodeContent() {
		Packer packer = new Packer();
		packer.writeInt(version);
		packer.writeByte((byte) flags);
		tag = 2;
		content = packer.toBytes();
		return super.encodeContent();
	}
}
