package event;

/**
 * Posted when the own user record is found neither in memory nor in the local store.
 */
public class MyInfoMissingEvent {
}
