package app.crypto;

/**
 * EncryptedContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm AlgorithmIdentifier,
 * encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL } (the octets may come in BER segments).
 */
public class EncryptedContent extends FieldSequence {
	public ObjectIdNode contentType = new ObjectIdNode();
	public AlgorithmIdElement header = new AlgorithmIdElement();
	public BerOctetString body = new BerOctetString();

	public EncryptedContent() {
		body.tag = 0x80;
		body.mandatory = body.present = false;
		parts = new Node[] { contentType, header, body };
	}
}
