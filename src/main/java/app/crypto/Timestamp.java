package app.crypto;

/** A point in time, taken when created (FileTarget keeps two). */
public class Timestamp {
	public long time = System.currentTimeMillis();
}
