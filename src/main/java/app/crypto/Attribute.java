package app.crypto;

/** Attribute: SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. */
public class Attribute extends FieldSequence {
	public ObjectIdNode type = new ObjectIdNode();
	public SetElement values = new SetElement();

	public Attribute() {
		parts = new Node[] { type, values };
	}
}
