package app.crypto;

/** [0] IMPLICIT SET OF Certificate (the certificates of a PKCS#7 SignedData). */
public class ContextSetElement extends ContextElement {
	@Override
	public BaseStage newItem() {
		return new CertificateHolder();
	}
}
