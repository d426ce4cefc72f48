/*
 * Reads the PBE parameters as the salt and then the iteration count, and finishes the SEQUENCE
 * only once both parts are complete; a part that is still incomplete stops parsing at the position
 * it reached.
 */
package app.crypto;

/** PKCS#12 PBE parameters: SEQUENCE { salt OCTET STRING, iterations INTEGER }. */
public class PbeParams extends BaseStage {
	public AddressRecord salt = new AddressRecord();
	public Iterations iterations = new Iterations();

	public PbeParams() {
		tag = 48;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = salt.parse(b, pos);
		if (!salt.complete) {
			return pos;
		}
		pos = iterations.parse(b, pos);
		if (!iterations.complete) {
			return pos;
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		// Builds the two fields in their own DerNode and sets wrapTag to 48 (SEQUENCE), so encode
		// wraps them before they are appended to out.
		DerNode node = new DerNode();
		salt.writeTo(node);
		node.writeInt(iterations.count);
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}

	/** The iteration count INTEGER. */
	public static class Iterations extends IntegerField {
		public int count;

		@Override
		public void decodeValue() {
			super.decodeValue();
			// Keeps the decoded integer in count, which writeTo writes back.
			count = value;
		}
	}
}
