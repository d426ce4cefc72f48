/*
 * An AddressRecord subtype that adds only a no-argument constructor.
 */
package app.crypto;

public class ChoiceElement extends AddressRecord {
	public ChoiceElement() {
	}
}
