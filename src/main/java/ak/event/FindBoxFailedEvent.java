package ak.event;

/**
 * Thrown when the box (server) lookup fails; type -1 means the box is not activated.
 */
public class FindBoxFailedEvent extends Exception {
    public final String error;
    public final int type;

    public FindBoxFailedEvent(String error, int type) {
        this.error = error;
        this.type = type;
    }

    public String getError() {
        return error;
    }

    public int getType() {
        return type;
    }
}
