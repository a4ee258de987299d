package app.event;

/**
 * Refreshes the user list.
 */
public class MarkerEventI {
}
