package app.crypto;

/** A certificate extension: its OID and value (the DER inside extnValue). */
public class CertAttribute {
	public String oid;
	public byte[] value;
	public boolean critical;

	public CertAttribute(String oid, byte[] value, boolean critical) {
		this.oid = oid;
		this.value = value;
		this.critical = critical;
	}
}
