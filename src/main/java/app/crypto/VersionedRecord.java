/*
 * A record whose payload is a version int followed by one flags byte.
 */
package app.crypto;

public class VersionedRecord extends BaseRecord {
	public int version = 0;
	public int flags = 0;
	
	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		Packer packer = new Packer(payload);
		version = packer.readInt();
		// The mask keeps flags between 0 and 255.
		flags = packer.readByte() & 0xFF;
	}
	
	@Override
	public byte[] encode() {
		Packer packer = new Packer();
		packer.writeInt(version);
		// Only the low 8 bits of flags are written, so values above 255 do not survive encoding.
		packer.writeByte((byte) flags);
		// Type 2 is set before the base encode so that the frame carries it.
		type = 2;
		payload = packer.toBytes();
		return super.encode();
	}
}
