package app.crypto;

/** AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
public class AlgorithmIdElement extends FieldSequence {
	public ObjectIdNode oid = new ObjectIdNode();
	public Node parameters = new Node();

	public AlgorithmIdElement() {
		parameters.mandatory = parameters.present = false;
		parts = new Node[] { oid, parameters };
	}
}
