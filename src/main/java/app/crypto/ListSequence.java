/*
 * SET-tagged list whose parsed items are ItemSequence objects, each encoded in order inside one
 * wrapper.
 */
package app.crypto;

public class ListSequence extends ListNode {
	@Override
	public BaseStage newItem() {
		return new ItemSequence();
	}

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			// An item of any other type in the Vector aborts writing with ProtocolException 222.
			if (!(items.get(i) instanceof ItemSequence)) {
				throw new ProtocolException(222, Labels.label(692, 37, 31));
			}
			((ItemSequence) items.get(i)).writeTo(node);
		}
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	public ListSequence() {
		tagNumber = 49;
	}
}
