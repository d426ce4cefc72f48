package app.crypto;

/** Unchecked error of the codec and provider classes; a ProtocolException with the same constructors. */
public class CodecException extends ProtocolException {

	public CodecException(int code, String message) {
		super(code, message);
	}

	public CodecException(String message) {
		super(message);
	}

	public CodecException(Throwable cause) {
		super(cause);
	}

	public CodecException(Throwable cause, int code, String message) {
		super(cause, code, message);
	}
}
