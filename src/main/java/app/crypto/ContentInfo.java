package app.crypto;

/** PKCS#12 PFX: SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL }. */
public class ContentInfo extends BaseStage {
	public IntegerField version = new IntegerField();
	public ScanFilter content = new ScanFilter();
	public Node macData = new Node();

	public ContentInfo() {
		tag = 48;
		macData.present = false;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = version.parse(b, pos);
		if (!version.complete) {
			return pos;
		}
		pos = content.parse(b, pos);
		if (!content.complete) {
			return pos;
		}
		if (!macData.complete && !atContentEnd(b, pos)) {
			macData.present = true;
			pos = macData.parse(b, pos);
			if (!macData.complete) {
				return pos;
			}
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		version.writeTo(node);
		content.writeTo(node);
		if (macData.present) {
			macData.writeTo(node);
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
