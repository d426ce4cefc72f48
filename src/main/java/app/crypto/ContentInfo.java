package app.crypto;

/** PKCS#12 PFX: SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL }. */
public class ContentInfo extends FieldSequence {
	public IntegerField version = new IntegerField();
	public ScanFilter content = new ScanFilter();
	public Node macData = new Node();

	public ContentInfo() {
		macData.mandatory = macData.present = false;
		parts = new Node[] { version, content, macData };
	}
}
