/*
 * Collects the encoding of each ContentInfo item in a fresh DerNode, sets its wrapTag to 48
 * (SEQUENCE) and appends that encoding to out.
 */
package app.crypto;

/** PKCS#12 AuthenticatedSafe: SEQUENCE OF ContentInfo. */
public class AuthenticatedSafe extends ListNode {
	public AuthenticatedSafe() {
		this.tag = 48;
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode to = new DerNode();
		for (int i = 0; i < items.size(); i++) {
			// Any item of another type stops the whole write.
			if (!(items.get(i) instanceof ContentInfo)) {
				throw new ProtocolException(222, Messages.get(0, 38, 15));
			}
			((ContentInfo) items.get(i)).writeTo(to);
		}
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public BaseStage newItem() { return new ContentInfo(); }
}
