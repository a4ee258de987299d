package im.utils;

/** The same bus as EventBusUtils, under the name some screens use. */
public class EventBus2 {

    public static void register(Object subscriber) {
        EventBusUtils.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBusUtils.unregister(subscriber);
    }

    public static void sendEvent(Object event) {
        EventBusUtils.sendEvent(event);
    }
}
