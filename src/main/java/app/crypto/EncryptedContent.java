package app.crypto;

/**
 * EncryptedContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm AlgorithmIdentifier,
 * encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL } (the octets may come in BER segments).
 */
public class EncryptedContent extends BaseStage {
	public ObjectIdNode contentType = new ObjectIdNode();
	public AlgorithmIdElement header = new AlgorithmIdElement();
	public BerOctetString body = new BerOctetString();

	public EncryptedContent() {
		tag = 48;
		body.tag = 0x80;
		body.present = false;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = contentType.parse(b, pos);
		if (!contentType.complete) {
			return pos;
		}
		pos = header.parse(b, pos);
		if (!header.complete) {
			return pos;
		}
		if (!body.complete && !atContentEnd(b, pos)) {
			body.present = true;
			pos = body.parse(b, pos);
			if (!body.complete) {
				return pos;
			}
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		contentType.writeTo(node);
		header.writeTo(node);
		if (body.present) {
			body.writeTo(node);
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
