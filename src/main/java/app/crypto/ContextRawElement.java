package app.crypto;

/** [1] IMPLICIT element kept raw (the CRLs of a PKCS#7 SignedData). */
public class ContextRawElement extends BaseStage {
	public ContextRawElement() {
		tagNumber = 0xA1;
	}
}
