package app.crypto;

/** AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
public class AlgorithmIdElement extends BaseStage {
	public ObjectIdNode oid = new ObjectIdNode();
	public Node parameters = new Node();

	public AlgorithmIdElement() {
		tag = 48;
		parameters.present = false;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = oid.parse(b, pos);
		if (!oid.complete) {
			return pos;
		}
		if (!parameters.complete && !atContentEnd(b, pos)) {
			parameters.present = true;
			pos = parameters.parse(b, pos);
			if (!parameters.complete) {
				return pos;
			}
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		node.writeOid(oid.oidString);
		if (parameters.present) {
			parameters.writeTo(node);
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
