package ak.event;

/**
 * Thrown when the server answers with a hint that is to be shown to the user as it is.
 */
public class NeedShowHintFromServerException extends Exception {
    public final String error;

    public NeedShowHintFromServerException(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
