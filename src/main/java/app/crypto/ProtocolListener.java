/*
 * Callbacks for typed messages, coded errors, and output and input byte arrays.
 */
package app.crypto;

public interface ProtocolListener {
	void onMessage(int type, String msg);

	void onError(int code, String msg);

	void onOutput(byte[] b);

	void onInput(byte[] b);
}
