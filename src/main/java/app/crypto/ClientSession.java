package app.crypto;

import java.util.Vector;

/** Receives the entries a store exports: one row per certificate. */
public class ClientSession {
	public Vector rows = new Vector();

	public void appendHeader(byte[] pem, String first, String second, String serial, boolean hasKey) {
		rows.add(new Object[] { pem, first, second, serial, Boolean.valueOf(hasKey) });
	}
}
