package app.crypto;

/** PKCS#7 EncryptedData: SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }. */
public class HuffmanCodec extends BaseStage {
	public IntegerField version = new IntegerField();
	public EncryptedContent content = new EncryptedContent();

	public HuffmanCodec() {
		tag = 48;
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
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		version.writeTo(node);
		content.writeTo(node);
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
