package app.crypto;

/** Base of MarkupScanner: the component base plus the scanner's hooks. */
public class Config extends ClientContext {
	public String label = "";

	public Config(Object owner) {
		super(owner);
	}

	/** Option hook: a bare entry reads a setting, "name=value" sets it. No option is known here: "". */
	public String processCommand(ConfigEntry entry) {
		return "";
	}

	/** Hook for a changed switch; MarkupScanner drops its buffers. */
	public void onFlagChanged(boolean value) {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** Called at the end of each scan with autoClose; no error is held back here. */
	public void rethrowPending() {
	}
}
