package app.event;

/**
 * A value the user typed.
 */
public class UserInputEvent {
    public final String input;

    public UserInputEvent(String input) {
        this.input = input;
    }
}
