package app.crypto;

public class SetOfElements extends ListNode {
	public SetOfElements() {
		this.tag = 48;
	}

	@Override
	public void writeTo(OutputWriter out) {
		OutputWriter to = new OutputWriter();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof SafeBag)) {
				throw new CodecException(222, Messages.get(38, 38, 68));
			}
			((SafeBag) items.get(i)).writeTo(to);
		}
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public BaseStage newItem() { return new SafeBag(); }
}
