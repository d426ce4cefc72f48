package app.crypto;

/** Text settings of a BaseChannel: its configured name and the charsets of its input and output. */
public class ChannelSettings {
	public String name = "";
	/** "" writes in the platform charset. */
	public String outputCharset = "";
	public String inputCharset = "UTF-8";

	public void configure(String name) {
		this.name = name;
	}

	public String getInputCharset() {
		return inputCharset;
	}
}
