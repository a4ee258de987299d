package event;

/**
 * The satellite link disconnected.
 */
public class SatelliteDisconnectedEvent {
}
