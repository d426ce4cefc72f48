package app.crypto;

/** otherName: [0] IMPLICIT SEQUENCE { type-id OBJECT IDENTIFIER, value [0] EXPLICIT ANY }. */
public class SecurityRecord extends BaseStage {
	public ObjectIdNode header = new ObjectIdNode();
	public Wrapped data = new Wrapped();

	public SecurityRecord() {
		tag = 160;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = header.parse(b, pos);
		if (!header.complete) {
			return pos;
		}
		pos = data.parse(b, pos);
		if (!data.complete) {
			return pos;
		}
		return finish(b, pos);
	}

	/** The [0] EXPLICIT wrapper; value is the node inside. */
	public static class Wrapped extends BaseStage {
		public Node value = new Node();

		public Wrapped() {
			tag = 160;
		}

		@Override
		public int parseContent(byte[] b, int pos) {
			pos = value.parse(b, pos);
			if (!value.complete) {
				return pos;
			}
			return finish(b, pos);
		}
	}
}
