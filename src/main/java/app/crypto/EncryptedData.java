package app.crypto;

/** PKCS#7 EncryptedData: SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }. */
public class EncryptedData extends FieldSequence {
	public IntegerField version = new IntegerField();
	public EncryptedContent content = new EncryptedContent();

	public EncryptedData() {
		parts = new Node[] { version, content };
	}
}
