package app.event;

/**
 * Posted after the connection was set up.
 */
public class MarkerEventG {
}
