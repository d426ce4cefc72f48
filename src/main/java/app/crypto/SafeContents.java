/*
 * A SEQUENCE of SafeBag items: newItem makes a SafeBag per parsed element, and writeTo encodes
 * them in list order.
 */
package app.crypto;

/** PKCS#12 SafeContents: SEQUENCE OF SafeBag. */
public class SafeContents extends ListNode {
	public SafeContents() {
		this.tag = 48;
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode to = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			// Any other item type aborts with ProtocolException 222 before out is changed.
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
