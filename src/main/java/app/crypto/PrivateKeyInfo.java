/*
 * Parses and re-encodes a private key structure field by field, resuming at the first incomplete
 * field when called again with more data. Optional attributes are detected by their leading tag
 * byte. writeTo emits the fields in the same order, so a parsed structure re-encodes together with
 * its attributes and any trailing bytes.
 */
package app.crypto;

/** PKCS#8 PrivateKeyInfo: version, privateKeyAlgorithm, privateKey, [0] attributes; bytes after them are kept as trailingBytes. */
public class PrivateKeyInfo extends BaseStage {
	public IntegerField version = new IntegerField();
	public AlgorithmIdElement privateKeyAlgorithm = new AlgorithmIdElement();
	public AddressRecord privateKey = new AddressRecord();
	public ContextElement attributes = new ContextElement();
	public byte[] trailingBytes = null;
	public boolean attributesChecked = false;

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		node.writeIntTagged(version.value, version.tagNumber);
		privateKeyAlgorithm.writeTo(node);
		node.writeTagged(privateKey.content, privateKey.tagNumber);
		if (attributes.present) {
			attributes.tagNumber = 0xA0;
			attributes.writeTo(node);
		}
		if (trailingBytes != null) {
			node.writeRaw(trailingBytes);
		}
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int offset) {
		// Marks where this element ends in data, which decides whether any optional parts follow.
		int totalLength = length + offset;
		int start = version.parse(data, offset);
		if (!version.complete) {
			return start;
		}
		start = privateKeyAlgorithm.parse(data, start);
		if (!privateKeyAlgorithm.complete) {
			return start;
		}
		start = privateKey.parse(data, start);
		if (!privateKey.complete) {
			return start;
		}
		if (start == totalLength) {
			return finishParse(data, start);
		}
		if (!attributesChecked) {
			// The tag byte is inspected only once. If that byte has not arrived yet, parsing
			// waits, and attributesChecked then keeps a later call from deciding again.
			if (start >= data.length) {
				return start;
			}
			if ((data[start] & 0xFF) == 160) {
				attributes.present = true;
			}
			attributesChecked = true;
		}
		if (attributes.present) {
			start = attributes.parse(data, start);
		}
		// any bytes left before the end of this element are kept verbatim
		if (start < totalLength && totalLength <= data.length) {
			trailingBytes = CodecUtil.subArray(data, start, totalLength - start);
		} else {
			// When the element would run past data, no trailing bytes are kept and parsing ends
			// where the attributes ended.
			totalLength = start;
		}
		return finishParse(data, totalLength);
	}

	public PrivateKeyInfo() {
		tagNumber = 48;
		attributes.present = false;
		attributes.tagNumber = 160;
	}
}
