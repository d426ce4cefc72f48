package app.crypto;

import java.util.Vector;

/** Where to fetch the rest of a chain: the handshake read from the first source, and the sources (URLs). */
public class ChainInfo {
	public HandshakeState handshake;
	public Vector sources = new Vector();
}
