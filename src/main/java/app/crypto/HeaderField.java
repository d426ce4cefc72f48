package app.crypto;

/** One header name/value pair of an HTTP/2 header block. */
public class HeaderField {
	public String name;
	public String value;

	public HeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
