package app.crypto;

/** Attribute: SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. */
public class Attribute extends BaseStage {
	public ObjectIdNode type = new ObjectIdNode();
	public SetElement values = new SetElement();

	public Attribute() {
		tag = 48;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = type.parse(b, pos);
		if (!type.complete) {
			return pos;
		}
		pos = values.parse(b, pos);
		if (!values.complete) {
			return pos;
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		type.writeTo(node);
		values.writeTo(node);
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
