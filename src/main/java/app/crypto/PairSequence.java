/*
 * Encodes and parses a DER SEQUENCE of exactly two elements. Parsing stops at whichever element is
 * still incomplete and resumes there on the next call, because each element keeps its own complete
 * flag.
 */
package app.crypto;

public class PairSequence extends BaseStage {
	public DerElement first = new DerElement();
	public DerElement second = new DerElement();

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		first.writeTo(node);
		second.writeTo(node);
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int offset) {
		int start = first.parse(data, offset);
		if (!first.complete) {
			return start;
		}
		start = second.parse(data, start);
		if (!second.complete) {
			return start;
		}
		return finishParse(data, start);
	}

	public PairSequence() {
		tagNumber = 48;
	}
}
