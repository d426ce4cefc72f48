package app.crypto;

/**
 * Base of the components (sessions, codecs, streams): holds the owner and the switches shared by all of them.
 * Nothing in the code sets the switches, so each has the value under which the ordinary path runs.
 */
public class ClientContext {
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static byte[] sharedBytes = EMPTY_BYTES;
	/** Native/proxy engines instead of the built-in ones. */
	public static boolean strictMode = false;
	/** Certificates of every type are accepted (StoreCertificate.strict is its negation). */
	public static boolean allowed = true;
	/** SHA-1 and RC4 run only while this is set. */
	public static boolean trackingEnabled = true;
	/** Short RC4 keys (from 8 bits) are accepted. */
	public static boolean limitedMode = true;
	/** Short Blowfish keys (from 32 bits) are accepted. */
	public static boolean verbose = true;

	public Object owner;

	public ClientContext(Object owner) {
		this.owner = owner;
	}

	/** Error event hook; components with a listener override it to pass the event on. */
	public void onError(int code, String message) {
	}

	/** Setting hook: a bare entry reads a setting, "name=value" sets it. No setting is known here: "". */
	public String processCommand(ConfigEntry entry) {
		return "";
	}
	/** The tracking bit (1 set, 0 clear); StreamCodec reads it back through its strict option. */
	public int flags;

	public void setTrackingBit(boolean bit) {
		flags = bit ? 1 : 0;
	}
}
