package event;

/**
 * Asks the screen in front to show the message as a toast.
 */
public class ToastEvent {
    public final String message;

    public ToastEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static ToastEvent newToastEvent(String message) {
        return new ToastEvent(message);
    }
}
