package event;

/**
 * Posted when the own profile or conversation was changed.
 */
public class EventBus2 {
}
