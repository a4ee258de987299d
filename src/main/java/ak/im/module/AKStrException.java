package ak.im.module;

/** A failure whose message is the text to show the user. */
public class AKStrException extends RuntimeException {
	/** The text to show. */
	public final String des;

	public AKStrException(String message) {
		super(message);
		this.des = message;
	}
}
