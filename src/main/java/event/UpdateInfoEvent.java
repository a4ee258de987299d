package event;

/**
 * The own info is to be updated.
 */
public class UpdateInfoEvent {
    public final String type;

    public UpdateInfoEvent(String type) {
        this.type = type;
    }
}
