package app.crypto;

public class PrivateKeyInfo extends BaseStage {
	public IntegerField header = new IntegerField();
	public AlgorithmIdElement version = new AlgorithmIdElement();
	public AddressRecord digest = new AddressRecord();
	public ContextElement signatureInfo = new ContextElement();
	public byte[] signature = null;
	public boolean signed = false;

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		node.writeIntTagged(header.value, header.tagNumber);
		version.writeTo(node);
		node.writeTagged(digest.content, digest.tagNumber);
		if (signatureInfo.present) {
			signatureInfo.tagNumber = 0xA0;
			signatureInfo.writeTo(node);
		}
		if (signature != null) {
			node.writeRaw(signature);
		}
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int offset) {
		int totalLength = length + offset;
		int start = header.parse(data, offset);
		if (!header.complete) {
			return start;
		}
		start = version.parse(data, start);
		if (!version.complete) {
			return start;
		}
		start = digest.parse(data, start);
		if (!digest.complete) {
			return start;
		}
		if (start == totalLength) {
			return finishParse(data, start);
		}
		if (!signed) {
			if (start >= data.length) {
				return start;
			}
			if ((data[start] & 0xFF) == 160) {
				signatureInfo.present = true;
			}
			signed = true;
		}
		if (signatureInfo.present) {
			start = signatureInfo.parse(data, start);
		}
		// any bytes left before the end of this element are kept verbatim
		if (start < totalLength && totalLength <= data.length) {
			signature = CodecUtil.subArray(data, start, totalLength - start);
		} else {
			totalLength = start;
		}
		return finishParse(data, totalLength);
	}

	public PrivateKeyInfo() {
		tagNumber = 48;
		signatureInfo.present = false;
		signatureInfo.tagNumber = 160;
	}
}
