package app.crypto;

/** SET OF any element (tag 49), each item kept raw. */
public class SetElement extends ListNode {
	public SetElement() {
		tag = 49;
	}

	@Override
	public BaseStage newItem() {
		return new BaseStage();
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			itemAt(i).writeTo(node);
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
