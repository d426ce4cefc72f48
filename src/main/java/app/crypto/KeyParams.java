package app.crypto;

/** One key (of a CurveKey type) queued for the signature/agreement engine. */
public class KeyParams {
	public CurveKey material = new CurveKey();

	public void reset() {
		material.reset();
	}

	public void loadFrom(CurveKey src, boolean withPrivate) {
		material.copyFrom(src, withPrivate);
	}

	public void copyFrom(KeyParams other) {
		material.copyFrom(other.material, true);
	}

	public int getLength() {
		return material.getLength();
	}

	public int getKeyType() {
		return material.typeId;
	}

	/** The private part is present. */
	public boolean isPrivate() {
		return present(material.privateBytes) || present(material.inputBytes);
	}

	/** No key material yet. */
	public boolean isEmpty() {
		return !isPrivate() && !present(material.publicBytes) && !present(material.firstPart)
				&& !present(material.secondPart);
	}

	public boolean hasPending() {
		return isEmpty();
	}

	public boolean isLoaded() {
		return isEmpty();
	}

	private static boolean present(byte[] b) {
		return b != null && b.length > 0;
	}
}
