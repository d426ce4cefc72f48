package app.crypto;

/** A key bag of a PKCS#12 store: shrouded (compound) or plain (privateKey). */
public class KeyBag {
	public String alias = "";
	public String label = "";
	public CompoundElement compound;
	public PrivateKeyInfo privateKey;
}
