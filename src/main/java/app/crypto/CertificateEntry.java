package app.crypto;

/** One certificate of a store, with its alias and cached digests. */
public class CertificateEntry {
	public CertificateHolder holder;
	public String alias = "";
	public String label = "";
	public String md5 = "";
	public String sha1 = "";
	public String sha256 = "";
	public boolean trusted;
	public boolean generated;
}
