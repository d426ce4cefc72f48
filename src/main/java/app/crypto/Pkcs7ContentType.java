/*
 * Holds the six PKCS#7 content-type object identifiers as dotted strings, which differ only in
 * their last arc.
 */
package app.crypto;

/** PKCS#7 content types (1.2.840.113549.1.7.x). */
public final class Pkcs7ContentType {
	/**
	 * The constructor is private, so the class serves only its constants.
	 */
	private Pkcs7ContentType() {
	}

	public static final String DATA = "1.2.840.113549.1.7.1"; // data
	public static final String SIGNED_DATA = "1.2.840.113549.1.7.2"; // signedData
	public static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3"; // envelopedData
	public static final String SIGNED_AND_ENVELOPED_DATA = "1.2.840.113549.1.7.4"; // signedAndEnvelopedData
	public static final String DIGESTED_DATA = "1.2.840.113549.1.7.5"; // digestedData
	public static final String ENCRYPTED_DATA = "1.2.840.113549.1.7.6"; // encryptedData
}
