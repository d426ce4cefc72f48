package app.crypto;

/** An attribute (or a processing instruction's pseudo-attribute): local name, namespace URI, prefix and value. */
public class ElementInfo {
	public String local;
	public String uri;
	public String prefix;
	public String value;

	public ElementInfo(String local, String uri, String prefix, String value) {
		this.local = local;
		this.uri = uri;
		this.prefix = prefix;
		this.value = value;
	}
}
