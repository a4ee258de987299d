package ak.im.module;

/** A failure whose message is the text to show the user. */
public class AKStrException extends Exception {
	public AKStrException(String message) {
		super(message);
	}
}
