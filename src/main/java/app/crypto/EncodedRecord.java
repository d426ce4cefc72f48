/*
 * Three-part record: decode parses the header, body and trailer in order from one offset, and
 * writeTo either replays cached bytes or re-encodes the parts under tag 48.
 */
package app.crypto;

public class EncodedRecord extends Node {

	public HeaderRecord header = new HeaderRecord();
	public ChoiceBlock body = new ChoiceBlock();
	public RawRecord trailer = new RawRecord();
	public byte[] cachedBytes = null;

	public EncodedRecord() {
		super();
		tag = 48; // constructed SEQUENCE
	}

	@Override
	public int decode(byte[] buf, int offset) {

		// The first invalid part stops decoding, and its offset is returned without calling
		// finish.
		offset = header.parse(buf, offset);
		if (!header.valid)
			return offset;

		offset = body.parse(buf, offset);
		if (!body.valid)
			return offset;

		offset = trailer.parse(buf, offset);
		if (!trailer.valid)
			return offset;

		return finish(buf, offset);
	}

	@Override
	public void writeTo(DerNode node) {
		// Cached bytes, when present, are written as they are instead of being re-encoded.
		if (cachedBytes != null) {
			node.writeRaw(cachedBytes);
		} else {
			DerNode certNode = new DerNode();
			header.encode(certNode);
			body.encode(certNode);
			certNode.writeTaggedChecked(trailer.data, trailer.type);
			certNode.wrapTag = tag;
			node.appendEncoded(certNode.encode());
		}
	}
}
