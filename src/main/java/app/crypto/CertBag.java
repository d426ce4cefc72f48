package app.crypto;

/** A certificate found by PkcsParser; certificate.node is the parsed certificate. */
public class CertBag {
	public Value certificate = new Value();
	public String alias = "";

	public CertBag(CertificateHolder holder, String alias) {
		certificate.node = holder;
		this.alias = alias;
	}

	public static class Value {
		public CertificateHolder node;
	}
}
