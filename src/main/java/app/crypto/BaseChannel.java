package app.crypto;

/** Base of the channel components (JsonWriter): context object, text settings and the option hook. */
public class BaseChannel {
	public Object context;
	public ChannelSettings settings = new ChannelSettings();

	public BaseChannel(Object context) {
		this.context = context;
	}

	/** Option hook: a bare entry reads a setting, "name=value" sets it; no option is known here. */
	public String dispatch(ConfigEntry config) {
		return "";
	}

	/** Ends the current work; nothing is held here. */
	public void finish(boolean force) {
	}
}
