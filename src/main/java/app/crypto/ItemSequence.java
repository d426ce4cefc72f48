package app.crypto;

/** SignerInfo SEQUENCE, kept raw. */
public class ItemSequence extends BaseStage {
	public ItemSequence() {
		tag = 48;
	}
}
