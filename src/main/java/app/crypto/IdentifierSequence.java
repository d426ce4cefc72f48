/*
 * Encodes and parses a DER SEQUENCE holding an object identifier followed by its parameters.
 * Parsing may stop partway and resume on a later call. Only PkcsOids.octetParameterOid is
 * accepted; any other identifier raises ProtocolException 224.
 */
package app.crypto;

public class IdentifierSequence extends BaseStage {
	public ObjectIdNode oid = new ObjectIdNode();
	public ConditionalBlock parameters = new ConditionalBlock(160);

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		node.writeOid(oid.value);
		parameters.writeTo(node);
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int offset) {
		int start = oid.parse(data, offset);
		// Returning here keeps the partial state, so a later call with more data continues with
		// the identifier.
		if (!oid.complete) {
			return start;
		}
		if (oid.value.equals(PkcsOids.octetParameterOid)) {
			start = parameters.parseWith(data, start, new AddressRecord());
			if (!parameters.complete) {
				return start;
			}
		} else {
			throw new ProtocolException(224, Labels.message(159, 44, 114) + oid.value);
		}
		return finishParse(data, start);
	}

	public IdentifierSequence() {
		tagNumber = 48;
	}
}
