package app.crypto;

/** [0] IMPLICIT SET OF Certificate (the certificates of a PKCS#7 SignedData). */
public class ContextSetElement extends ListNode {
	public ContextSetElement() {
		tagNumber = 0xA0;
	}

	@Override
	public BaseStage newItem() {
		return new CertificateHolder();
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			itemAt(i).writeTo(node);
		}
		node.wrapTag = tagNumber;
		out.appendEncoded(node.encode());
	}
}
