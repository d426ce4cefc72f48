package app.crypto;

/** Object identifiers of the PKCS/X.509 structures this library reads. */
public final class PkcsOids {
	private PkcsOids() {
	}

	// key algorithms
	public static final String RSA = "1.2.840.113549.1.1.1";
	public static final String DSA = "1.2.840.10040.4.1";
	public static final String DH = "1.2.840.10046.2.1";
	public static final String EC = "1.2.840.10045.2.1";
	public static final String EC_ALT = "1.3.132.1.12";

	// PKCS#12 password-based encryption (pkcs-12PbeIds)
	public static final String RC4_128 = "1.2.840.113549.1.12.1.1";
	public static final String RC4_40 = "1.2.840.113549.1.12.1.2";
	public static final String DES3 = "1.2.840.113549.1.12.1.3";
	public static final String DES3_2KEY = "1.2.840.113549.1.12.1.4";
	public static final String RC2_128 = "1.2.840.113549.1.12.1.5";
	public static final String RC2_40 = "1.2.840.113549.1.12.1.6";

	// PKCS#12 bag types
	public static final String KEY_BAG = "1.2.840.113549.1.12.10.1.1";
	public static final String SHROUDED_KEY_BAG = "1.2.840.113549.1.12.10.1.2";
	public static final String CERT_BAG_TYPE = "1.2.840.113549.1.12.10.1.3";

	// PKCS#9 attributes and the x509Certificate cert type of a CertBag
	public static final String FRIENDLY_NAME = "1.2.840.113549.1.9.20";
	public static final String LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
	public static final String CERT_BAG = "1.2.840.113549.1.9.22.1";
	public static final String octetParameterOid = CERT_BAG;

	// X.509 extensions
	public static final String SUBJECT_KEY_ID = "2.5.29.14";
	public static final String KEY_USAGE = "2.5.29.15";
	public static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";

	// otherName type read as text (TypedRecord): the user principal name
	public static final String USER_PRINCIPAL_NAME = "1.3.6.1.4.1.311.20.2.3";

	// algorithm parameters chosen by ChoiceBlock, by the parameter's shape: a named-curve OID (EC key),
	// an IV OCTET STRING (DES-EDE3-CBC), SEQUENCE { INTEGER, OCTET STRING } (RC2-CBC). No standard algorithm
	// is known to take a bare string or BIT STRING parameter: those stay unset and the generic node reads them.
	public static final String identifierOid = EC;
	public static final String addressOid = "1.2.840.113549.3.7";
	public static final String sequenceOid = "1.2.840.113549.3.2";
	public static final String stringOid = null;
	public static final String bitStringOid = null;

	// certificate extension read as an OCTET STRING key identifier (StoreCertificate.getKeyUsage)
	public static final String KEY_IDENTIFIER = SUBJECT_KEY_ID;

	// KeyPairEntry.curveName: algorithm 3 = Ed25519 (32-byte keys), 4 = Ed448 (57-byte keys), as CurveKey sizes them
	public static final String primaryCurve = "1.3.101.112";
	public static final String secondaryCurve = "1.3.101.113";
}
