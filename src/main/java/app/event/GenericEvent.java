package app.event;

/**
 * A general refresh for the chat tools grid.
 */
public class GenericEvent {
}
