package app.crypto;

/**
 * SEQUENCE of the nodes in parts, read and written in order. A part whose mandatory is false is
 * OPTIONAL: read when content remains (present is then set), written when present.
 */
public class FieldSequence extends BaseStage {
	public Node[] parts;

	public FieldSequence() {
		tag = 48;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		for (Node part : parts) {
			if (!part.mandatory) {
				if (part.complete || atContentEnd(b, pos)) {
					continue;
				}
				part.present = true;
			}
			pos = part.parse(b, pos);
			if (!part.complete) {
				return pos;
			}
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		for (Node part : parts) {
			if (part.present) {
				part.writeTo(node);
			}
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
