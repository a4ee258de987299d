package event;

import app.ids.AppContextHolder;

/** Makes the event that asks the screen in front to show a toast. */
public class ToastEventFactory extends ToastEvent {

    /** Posted as is: subscribers of ToastEvent get it. */
    public ToastEventFactory(String message) {
        super(message);
    }

    public static ToastEvent newToastEvent(String message) {
        return new ToastEvent(message);
    }

    public static ToastEvent newToastEvent(int stringRes) {
        return new ToastEvent(AppContextHolder.get().getString(stringRes));
    }
}
