package app.crypto;

/** A named source of bytes; lookup finds an engine for a type (none here). */
public class ByteSourceBase {
	public String name;
	public byte[] data;

	public ByteSourceBase(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public DigestEngine lookup(String type) {
		return null;
	}
}
