package event;

/**
 * The own presence changed.
 */
public class SelfPresenceEvent {
}
