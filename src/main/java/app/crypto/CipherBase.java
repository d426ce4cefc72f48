package app.crypto;

/** Base of the keystream generators: process overwrites its argument with keystream. */
public abstract class CipherBase {
	public abstract void process(byte[] data);

	public void nextBytes(byte[] data) {
		process(data);
	}
}
