package event;

/**
 * The satellite link connected.
 */
public class SatelliteConnectedEvent {
}
