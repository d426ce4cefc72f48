/*
 * Subclass of AddressRecord that only calls the parent's no-argument constructor.
 */
package app.crypto;

public class DefaultRecord extends AddressRecord {

	public DefaultRecord() {
		super();
	}
}
