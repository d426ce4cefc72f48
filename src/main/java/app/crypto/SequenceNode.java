package app.crypto;

public class SequenceNode extends BaseStage {
	public IntegerField tag = new IntegerField();
	public SetElement version = new SetElement();
	public ContentInfo digest = new ContentInfo();
	public ContextSetElement signatureInfo = new ContextSetElement();
	public ContextRawElement signature = new ContextRawElement();
	public ListSequence trailer = new ListSequence();
	public boolean hasSignature = false;
	public boolean hasTrailer = false;

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		tag.value = 1;
		node.writeIntTagged(1, tag.tagNumber);
		version.writeTo(node);
		digest.writeTo(node);
		if (signatureInfo.present) {
			ContextSetElement item = signatureInfo;
			item.tagNumber = 0xA0;
			item.writeTo(node);
		}
		if (signature.present) {
			ContextRawElement item = signature;
			item.tagNumber = 0xA1;
			node.writeTagged(item.content, item.tagNumber);
		}
		trailer.writeTo(node);
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int pos) {
		pos = tag.parse(data, pos);
		if (!tag.complete) {
			return pos;
		}
		pos = version.parse(data, pos);
		if (!version.complete) {
			return pos;
		}
		pos = digest.parse(data, pos);
		if (!digest.complete) {
			return pos;
		}
		if (!hasSignature) {
			if (pos >= data.length) {
				return pos;
			}
			if ((data[pos] & 0xFF) == 160) {
				signatureInfo.present = true;
			} else {
				signatureInfo.present = false;
			}
			hasSignature = true;
		}
		if (signatureInfo.present) {
			pos = signatureInfo.parse(data, pos);
			if (!signatureInfo.complete) {
				return pos;
			}
		}
		if (!hasTrailer) {
			if (pos >= data.length) {
				return pos;
			}
			if ((data[pos] & 0xFF) == 161) {
				signature.present = true;
			} else {
				signature.present = false;
			}
			hasTrailer = true;
		}
		if (signature.present) {
			pos = signature.parse(data, pos);
			if (!signature.complete) {
				return pos;
			}
		}
		pos = trailer.parse(data, pos);
		if (!trailer.complete) {
			return pos;
		}
		return finishParse(data, pos);
	}

	public SequenceNode(ContextMarker context) {
		digest = new ContentInfo(context);
		tagNumber = 48;
		signatureInfo.tagNumber = 0xA0;
		signature.present = false;
	}

	public SequenceNode() {
		tagNumber = 48;
		signatureInfo.tagNumber = 0xA0;
		signature.present = false;
	}
}
