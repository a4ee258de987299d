package event;

/**
 * Whether members may change the group info.
 */
public class GroupInfoProhibitedEvent {
    public final boolean prohibit;

    public GroupInfoProhibitedEvent(boolean prohibit) {
        this.prohibit = prohibit;
    }

    public boolean getProhibit() {
        return prohibit;
    }
}
