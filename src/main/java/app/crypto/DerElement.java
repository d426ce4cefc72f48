package app.crypto;

/** INTEGER (tag 2) kept as its content octets: data holds the two's-complement bytes. */
public class DerElement extends BaseStage {
	public DerElement() {
		tag = 2;
	}
}
