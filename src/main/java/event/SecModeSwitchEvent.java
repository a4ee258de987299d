package event;

/**
 * The server changed the secure-mode switch (a SecurityOptionEvent).
 */
public class SecModeSwitchEvent extends SecurityOptionEvent {
    public SecModeSwitchEvent(int option, boolean state) {
        super(option, state);
    }
}
