package im.utils;

import org.greenrobot.eventbus.EventBus;

/** The app's event bus (EventBus's default bus): register subscribers and post events to them. */
public class EventBusUtils {

    /** Registers once; a second register of the same subscriber is ignored. */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (subscriber != null && !bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (subscriber != null && bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void sendEvent(Object event) {
        if (event != null) {
            EventBus.getDefault().post(event);
        }
    }

    /** Posts a sticky event: subscribers that register later still receive the last one. */
    public static void sendEventStick(Object event) {
        if (event != null) {
            EventBus.getDefault().postSticky(event);
        }
    }
}
