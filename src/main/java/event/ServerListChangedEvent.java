package event;

/**
 * The server list changed.
 */
public class ServerListChangedEvent {
}
