/*
 * Parses and writes one PKCS#12 SafeBag. The bag OID, read first, decides which node parses the
 * [0] value, and the optional attribute SET is parsed only when content remains after the value.
 */
package app.crypto;

/** PKCS#12 SafeBag: SEQUENCE { bagId OBJECT IDENTIFIER, bagValue [0] EXPLICIT ANY, bagAttributes SET OF Attribute OPTIONAL }. */
public class SafeBag extends BaseStage {
	public ObjectIdNode bagId = new ObjectIdNode();
	/**
	 * 160 is 0xA0, the context-specific constructed [0] tag of bagValue.
	 */
	public ConditionalBlock value = new ConditionalBlock(160);
	public ContextElement attributes = new ContextElement();

	public SafeBag() {
		tag = 48;
		// 49 is 0x31, the SET tag; attributes start absent until parsing finds them.
		attributes.tagNumber = 49;
		attributes.present = false;
	}

	@Override
	public int parseContent(byte[] b, int pos) {
		pos = bagId.parse(b, pos);
		if (!bagId.complete) {
			return pos;
		}
		if (!value.complete) {
			// the bag type selects the value's node
			Node inner;
			if (bagId.oidString.equals(PkcsOids.KEY_BAG)) {
				inner = new PrivateKeyInfo();
			} else if (bagId.oidString.equals(PkcsOids.SHROUDED_KEY_BAG)) {
				inner = new CompoundElement();
			} else if (bagId.oidString.equals(PkcsOids.CERT_BAG_TYPE)) {
				inner = new IdentifierSequence();
			} else {
				// Bag types not listed here are kept as a generic Node.
				inner = new Node();
			}
			pos = value.parseWith(b, pos, inner);
			if (!value.complete) {
				return pos;
			}
		}
		if (!attributes.complete && !atContentEnd(b, pos)) {
			attributes.present = true;
			pos = attributes.parse(b, pos);
			if (!attributes.complete) {
				return pos;
			}
		}
		return finish(b, pos);
	}

	@Override
	public void writeTo(DerNode out) {
		DerNode node = new DerNode();
		node.writeOid(bagId.oidString);
		value.writeTo(node);
		if (attributes.present) {
			attributes.writeTo(node);
		}
		node.wrapTag = tag;
		out.appendEncoded(node.encode());
	}
}
