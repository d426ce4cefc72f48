/*
 * Encodes and decodes a two-part tagged element: an algorithm header followed by an address record
 * body.
 */
package app.crypto;

public class CompoundElement extends BaseStage {
	public AlgorithmIdElement header = new AlgorithmIdElement();
	public AddressRecord body = new AddressRecord();

	public CompoundElement() {

		this.tag = 48;
	}

	@Override
	public void writeTo(DerNode out) {
		// Both parts are encoded into a scratch node, which is then wrapped with this element's
		// tag.
		DerNode to = new DerNode();

		header.writeTo(to);
		body.writeTo(to);
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public int parseLength(byte[] a, int i) {

		// Each later step runs only if the earlier part parsed completely; otherwise the index
		// reached so far is returned.
		i = header.parseAt(a, i);
		if (header.complete) {

			i = body.parseAt(a, i);
			if (body.complete)
				i = parseRest(a, i);
		}
		return i;
	}
}
