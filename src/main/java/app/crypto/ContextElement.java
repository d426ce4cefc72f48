package app.crypto;

/** [0] IMPLICIT SET OF Attribute (tagNumber gives the tag written; 49 for a plain SET). */
public class ContextElement extends ListNode {
	public ContextElement() {
		tagNumber = 0xA0;
	}

	@Override
	public BaseStage newItem() {
		return new Attribute();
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
