package event;

/**
 * A group was copied; opens the chat with it.
 */
public class CopyGroupSuccessEvent {
    public final String with;
    public final String type;

    public CopyGroupSuccessEvent(String with, String type) {
        this.with = with;
        this.type = type;
    }

    public String getWith() {
        return with;
    }

    public String getType() {
        return type;
    }
}
