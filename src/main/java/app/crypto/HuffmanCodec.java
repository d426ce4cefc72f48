package app.crypto;

/** PKCS#7 EncryptedData: SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }. */
public class HuffmanCodec extends FieldSequence {
	public IntegerField version = new IntegerField();
	public EncryptedContent content = new EncryptedContent();

	public HuffmanCodec() {
		parts = new Node[] { version, content };
	}
}
