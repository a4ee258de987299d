package event;

/**
 * The server was updated.
 */
public class ServerUpdatedEvent {
}
