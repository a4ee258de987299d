package event;

/**
 * Whether members may change their group nickname.
 */
public class GroupNicknameProhibitedEvent {
    public final boolean prohibit;

    public GroupNicknameProhibitedEvent(boolean prohibit) {
        this.prohibit = prohibit;
    }

    public boolean getProhibit() {
        return prohibit;
    }
}
