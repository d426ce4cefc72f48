package app.crypto;

import java.util.Vector;

/**
 * What a store found for one entry, under the names KeyBundleStore fills: data = the certificate DER (or the key
 * text in key mode), entryAlias = subject name, issuer = issuer name, aliasName/issuerName = the same two names
 * in the other form, notBefore/notAfter (DateUtil.FORMAT), publicKey = key algorithm,
 * alias = the entry's alias, embeddedCerts = the extensions (CertAttribute), serialHex/thumbprint = serial.
 */
public class ResultData {
	public byte[] data = ClientContext.EMPTY_BYTES;
	public String publicKey = "";
	public String md5 = "";
	public String sha1 = "";
	public String notBefore = "";
	public String notAfter = "";
	public Vector embeddedCerts = new Vector();
	public String issuer = "";
	public String issuerName = "";
	public String alias = "";
	public String thumbprint = "";
	public String serialHex = "";
	public String entryAlias = "";
	public String aliasName = "";
	public boolean selfSigned;
	public boolean generated;

	public ResultData() {
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
