package app.crypto;

/** X.509 Certificate element; the SEQUENCE is kept whole. */
public class CertificateHolder extends BaseStage {
	public CertificateHolder() {
		tag = 48;
	}

	/** The certificate's DER. */
	public byte[] getDer() {
		return contentBytes();
	}
}
