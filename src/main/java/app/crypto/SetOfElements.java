package app.crypto;

public class SetOfElements extends ListNode {
	public SetOfElements() {
		this.tag = 48;
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode to = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof SafeBag)) {
				throw new ProtocolException(222, Messages.get(38, 38, 68));
			}
			((SafeBag) items.get(i)).writeTo(to);
		}
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public BaseStage newItem() { return new SafeBag(); }
}
