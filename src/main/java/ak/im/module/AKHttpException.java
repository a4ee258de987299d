package ak.im.module;

/** A failed HTTP call whose message is the server's text, shown to the user as it is. */
public class AKHttpException extends Exception {
	private final int code;

	public AKHttpException(String message) {
		this(0, message);
	}

	public AKHttpException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() { return code; }
}
