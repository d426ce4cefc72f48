package app.crypto;

/** PKCS#7 content types (1.2.840.113549.1.7.x). */
public final class CodecType {
	private CodecType() {
	}

	public static final String STORED = "1.2.840.113549.1.7.1"; // data
	public static final String NULL_TYPE = "1.2.840.113549.1.7.2"; // signedData
	public static final String RAW = "1.2.840.113549.1.7.3"; // envelopedData
	public static final String RUN_LENGTH = "1.2.840.113549.1.7.4"; // signedAndEnvelopedData
	public static final String ITEM = "1.2.840.113549.1.7.5"; // digestedData
	public static final String HUFFMAN = "1.2.840.113549.1.7.6"; // encryptedData
}
