package app.crypto;

/** Fixed values of the JWE codec. */
public final class CodecConstants {
	/** The "zip" header value for DEFLATE (RFC 7516 §4.1.3). */
	public static final String ALGORITHM = "DEF";

	/** The padding option's value for option 1 (a hidden string: token). */
	public static final String OPTION_VALUE = util.IoUtil.token("CodecConstants.OPTION_VALUE");

	private CodecConstants() {
	}
}
