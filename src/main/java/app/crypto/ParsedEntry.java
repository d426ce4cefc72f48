package app.crypto;

/** A certificate PkcsParser read from a container. */
public class ParsedEntry {
	public CertificateHolder holder;

	public ParsedEntry(CertificateHolder holder) {
		this.holder = holder;
	}
}
