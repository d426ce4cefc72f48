package app.crypto;

/** First certificate of an ordered chain (MessageChain.head). */
public class ChainHead {
	public CertificateHolder holder;

	public ChainHead(CertificateHolder holder) {
		this.holder = holder;
	}
}
