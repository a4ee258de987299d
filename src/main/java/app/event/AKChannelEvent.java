package app.event;

/**
 * A channel changed; action names what happened, name is the channel's name.
 */
public class AKChannelEvent {
    public final String action;
    public final String name;

    public AKChannelEvent(String action, String name) {
        this.action = action;
        this.name = name;
    }
}
