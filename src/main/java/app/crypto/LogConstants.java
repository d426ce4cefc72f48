package app.crypto;

/** Level names passed to Session.log / logDebug. */
public final class LogConstants {
	public static final String LOG_LEVEL_INFO = "INFO";
	public static final String LOG_LEVEL_DEBUG = "DEBUG";

	private LogConstants() {
	}
}
