package app.crypto;

/** OCTET STRING leaf (tag 4; also serves string and address leaves under other tags): the value is in data. */
public class AddressRecord extends BaseStage {
	public AddressRecord() {
		tag = 4;
		tagNumber = 4;
	}
}
