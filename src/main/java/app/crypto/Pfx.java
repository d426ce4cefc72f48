package app.crypto;

/** PKCS#12 PFX: SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL }. */
public class Pfx extends FieldSequence {
	public IntegerField version = new IntegerField();
	public ContentInfo authSafe = new ContentInfo();
	public Node macData = new Node();

	public Pfx() {
		macData.mandatory = macData.present = false;
		parts = new Node[] { version, authSafe, macData };
	}
}
